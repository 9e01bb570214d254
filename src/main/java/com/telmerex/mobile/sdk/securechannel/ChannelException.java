package com.telmerex.mobile.sdk.securechannel;

/**
 * exception raised by secure channel operations
 */
public final class ChannelException extends Exception {

    /**
     * data constructor
     *
     * @param message failure description
     */
    public ChannelException(String message) {
        // Message-only form for failures that have no underlying exception.
        super(message);
    }

    /**
     * @param message failure description
     * @param cause   failure cause
     */
    public ChannelException(String message, Throwable cause) {
        // Keeps the underlying exception as the cause so its stack trace is preserved.
        super(message, cause);
    }

    /**
     * @param cause failure cause
     */
    public ChannelException(Throwable cause) {
        // The message is taken from the cause, following the standard Exception behaviour.
        super(cause);
    }
}
