package com.telmerex.mobile.sdk.serialization;

/**
 * A stored record read back: the handle it was stored under and its payload.
 */
public class SimpleRecord extends EncodedRecord {

    /**
     * The key becomes the handle that getHandle returns.
     */
    public SimpleRecord(String key, byte[] payload) {
        super(key, payload);
    }
}
