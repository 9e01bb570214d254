package com.telmerex.mobile.sdk.api.types;

/**
 * A sub file of a neon file, written or read by a reader.
 */
public interface NeonSubFile {

    /**
     * Same id and project fields as NeonFile; events pass both together.
     */
    byte[] getFileId();

    long getLcProjectId();
}
