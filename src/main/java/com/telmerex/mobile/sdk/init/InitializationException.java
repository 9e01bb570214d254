package com.telmerex.mobile.sdk.init;

/**
 * A part of the reader plugin could not be set up.
 */
public class InitializationException extends Exception {

    public InitializationException(Throwable cause) {
        super(cause);
    }
}
