package com.telmerex.mobile.sdk.storage;

/**
 * A plugin file that cannot be read, written or stored.
 */
public class FileAccessException extends Exception {

    /**
     * Checked: every FileAccessor operation declares it, and plugin database failures are wrapped
     * in it.
     */
    public FileAccessException(String message) {
        super(message);
    }

    public FileAccessException(Throwable cause) {
        super(cause);
    }
}
