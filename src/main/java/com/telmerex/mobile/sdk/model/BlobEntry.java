package com.telmerex.mobile.sdk.model;

/**
 * A blob to store under a handle.
 */
public interface BlobEntry {

    String getHandle();

    byte[] getPayload();
}
