package com.telmerex.mobile.sdk.common;

/**
 * Data handed to a key store or channel, which replaces it with the result (for example the
 * encrypted bytes).
 */
public interface ByteTransfer {

    byte[] getData();

    /**
     * Replaces the data in place, so callers read the result back through getData.
     */
    void setData(byte[] data);
}
