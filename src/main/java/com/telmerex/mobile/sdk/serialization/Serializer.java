/*
 * Encodes a string as a two-byte length prefix followed by its UTF-8 bytes, and decodes that form
 * back.
 */
package com.telmerex.mobile.sdk.serialization;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.telmerex.mobile.sdk.serializer.SerializerException;

/**
 * Binary encodings of the LC protocol.
 */
public final class Serializer {

    private Serializer() {
    }

    /**
     * UTF-8 bytes preceded by their count as two big-endian bytes.
     */
    public static byte[] serializeString(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The count must fit in 16 unsigned bits, so 65535 bytes is the most; a 70000-byte string
        // is refused.
        if (bytes.length > 0xFFFF) {
            throw new IllegalArgumentException("String too long: " + bytes.length + " bytes");
        }
        // The short cast keeps the low 16 bits, so 65535 is written as FF FF and read back as
        // 65535 through the 0xFFFF mask.
        return ByteBuffer.allocate(2 + bytes.length).putShort((short) bytes.length).put(bytes).array();
    }

    /**
     * The string that serializeString encoded.
     */
    public static Object deserialize(byte[] data) throws SerializerException {
        // The array must be exactly the prefix plus the stated count, so extra or missing bytes
        // are rejected: a 00 03 prefix followed by two bytes fails.
        if (data == null || data.length < 2 || data.length != 2 + (ByteBuffer.wrap(data).getShort() & 0xFFFF)) {
            throw new SerializerException("No serialized string");
        }
        return new String(data, 2, data.length - 2, StandardCharsets.UTF_8);
    }
}
