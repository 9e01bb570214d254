package com.telmerex.mobile.sdk.storage;

/**
 * A plugin file that another writer holds.
 */
public class ConcurrentAccessException extends FileAccessException {

    /**
     * This is a FileAccessException, so handlers of that type catch it too.
     */
    public ConcurrentAccessException(String message) {
        super(message);
    }

    public ConcurrentAccessException(Throwable cause) {
        super(cause);
    }
}
