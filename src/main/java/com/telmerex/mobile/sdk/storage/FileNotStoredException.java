package com.telmerex.mobile.sdk.storage;

/**
 * A plugin file that is not stored.
 */
public class FileNotFoundException2 extends FileAccessException {

    public FileNotFoundException2(String message) {
        super(message);
    }
}
