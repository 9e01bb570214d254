package com.telmerex.mobile.sdk.serializer;

/**
 * Data that does not hold a serialized value.
 */
public class SerializerException extends Exception {

    /**
     * Checked, so callers of deserialize must handle data that holds no string.
     */
    public SerializerException(String message) {
        super(message);
    }
}
