package com.telmerex.mobile.sdk.util;

import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * Base64 text form of binary data.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * @throws Base64Exception when the text is not Base64
     */
    public static byte[] decode(String text) {
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new Base64Exception("Not Base64: " + text, e);
        }
    }

    /**
     * The value big-endian in 8 bytes.
     */
    public static byte[] toBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }
}
