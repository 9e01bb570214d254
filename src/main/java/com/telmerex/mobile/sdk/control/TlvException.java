/*
 * Checked exception for TlvStream failures, carrying either a message or a wrapped cause.
 */
package com.telmerex.mobile.sdk.control;

public class TlvException extends Exception {

    public TlvException(String message) {
        super(message);
    }

    public TlvException(Throwable cause) {
        super(cause);
    }
}
