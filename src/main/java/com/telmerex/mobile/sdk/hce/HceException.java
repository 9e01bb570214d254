package com.telmerex.mobile.sdk.hce;

/**
 * Host card emulation cannot do what was asked.
 */
public class HceException extends Exception {

    public HceException(String message) {
        super(message);
    }
}
