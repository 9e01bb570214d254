package com.telmerex.mobile.sdk.blelib;

/**
 * Error codes of the BLE transport.
 */
public enum BleErrorCode {
    /**
     * Carried by BleException and passed to BleLibListener.onConnectionFailed.
     */
    GeneralError,
    InterfaceOverload,
    Timeout,
    AbortedByApp
}
