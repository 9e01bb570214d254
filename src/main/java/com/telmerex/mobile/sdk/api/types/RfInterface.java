package com.telmerex.mobile.sdk.api.types;

/**
 * Radio interfaces through which readers are reached.
 */
public enum RfInterface {
    /**
     * Passed to most calls to choose which interface they act on.
     */
    BLE_CENTRAL,
    BLE_PERIPHERAL,
    NFC_HCE
}
