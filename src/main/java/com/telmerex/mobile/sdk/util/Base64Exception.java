package com.telmerex.mobile.sdk.util;

/**
 * Text that is not Base64. Unchecked, like the platform decoder's failure.
 */
public class Base64Exception extends RuntimeException {

    /**
     * Keeps the decoder's failure as the cause.
     */
    public Base64Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
