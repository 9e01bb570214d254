package com.telmerex.mobile.sdk.storage;

/**
 * A plugin file that is not stored.
 */
public class FileNotStoredException extends FileAccessException {

    public FileNotStoredException(String message) {
        // Carries only a message; no cause is kept with it.
        super(message);
    }
}
