package com.telmerex.mobile.sdk.blelib;

/**
 * Role of the mobile on a radio link: BLE central, BLE peripheral, or NFC card emulation.
 */
public enum BleLibRole {
    /**
     * BleService uses the role both in its UUID and in its equality.
     */
    BLE_Central,
    BLE_Peripheral,
    NFC_HCE
}
