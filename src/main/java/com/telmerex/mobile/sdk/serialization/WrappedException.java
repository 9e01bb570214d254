package com.telmerex.mobile.sdk.serialization;

/**
 * Carries a failure of a migration step to the step's caller.
 */
public class WrappedException extends Exception {

    /**
     * The failure is kept as the cause, and getCause returns it unchanged.
     */
    public WrappedException(Throwable cause) {
        super(cause);
    }
}
