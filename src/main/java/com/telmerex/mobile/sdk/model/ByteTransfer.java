package com.telmerex.mobile.sdk.model;

/**
 * A blob to store under a handle.
 */
public interface ByteTransfer {

    String getHandle();

    byte[] getPayload();
}
