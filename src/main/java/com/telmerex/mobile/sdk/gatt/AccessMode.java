package com.telmerex.mobile.sdk.gatt;

/**
 * How a reader may use a characteristic.
 */
public enum AccessMode {
    ReadOnly,
    WriteOnly
}
