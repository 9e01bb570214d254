package com.telmerex.mobile.sdk.serialization;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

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
        if (bytes.length > 0xFFFF) {
            throw new IllegalArgumentException("String too long: " + bytes.length + " bytes");
        }
        return ByteBuffer.allocate(2 + bytes.length).putShort((short) bytes.length).put(bytes).array();
    }
}
