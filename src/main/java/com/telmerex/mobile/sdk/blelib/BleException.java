/*
 * Checked exception of the BLE transport; each constructor stores a BleErrorCode, so callers can
 * branch on getErrorCode instead of parsing the message.
 */
package com.telmerex.mobile.sdk.blelib;

/**
 * A failure of the BLE transport, with its error code.
 */
public class BleException extends Exception {
    private final BleErrorCode errorCode;

    /**
     * Sets neither message nor cause, so getMessage returns null.
     */
    public BleException(BleErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public BleException(BleErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public BleException(BleErrorCode errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public BleErrorCode getErrorCode() {
        return errorCode;
    }
}
