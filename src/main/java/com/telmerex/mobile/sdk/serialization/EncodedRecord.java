/*
 * Pairs a record handle with its payload bytes, both fixed at construction. SimpleRecord reuses it
 * for records read back, and getPayload hands out the stored array itself rather than a copy.
 */
package com.telmerex.mobile.sdk.serialization;

import com.telmerex.mobile.sdk.model.BlobEntry;

/**
 * A payload to store under a handle (the record id).
 */
public class EncodedRecord implements BlobEntry {
    private final String handle;
    private final byte[] payload;

    public EncodedRecord(String handle, byte[] payload) {
        this.handle = handle;
        this.payload = payload;
    }

    @Override
    public String getHandle() {
        return handle;
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }
}
