package com.telmerex.mobile.sdk.types;

/**
 * Role of the mobile towards a reader: BLE central or peripheral, or NFC card emulation.
 */
public enum BleRole {
    BLE_CENTRAL,
    BLE_PERIPHERAL,
    HCE,
    /**
     * A value outside the three roles above.
     */
    UNKNOWN
}
