package com.telmerex.mobile.sdk.util;

/**
 * An entry of the plugin's file folder: the file name it stands for, in its byte form.
 */
public class ArchiveEntry {
    private final byte[] bytes;

    ArchiveEntry(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        // Returns a copy, so callers cannot change the entry's bytes through it.
        return bytes.clone();
    }
}
