package com.telmerex.mobile.sdk.util;

import android.content.Context;

/**
 * Reads the entries of the plugin's file folder, whose files are named by the Base64 of their file
 * name's byte form.
 */
public class ArchiveReader {
    public ArchiveReader(Context context) {
    }

    /**
     * The entry of a folder file; null for a file that is not named that way.
     */
    public ArchiveEntry readEntry(String fileName) {
        // Any name the decoder rejects, null included, gives null rather than an exception.
        try {
            return new ArchiveEntry(Base64Codec.decode(fileName));
        } catch (Base64Exception e) {
            return null;
        }
    }
}
