package com.telmerex.mobile.sdk.control;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

///////////////////////////////////////////////////////////////////////
public class TlvStream {

    private ByteBuffer buffer;

    /**
     * Initializes the module by copying the target buffer.
     *
     * @param array     The buffer.
     * @throws TlvException Throws an exception 
     * in case of an invalid parameter.
     */
    public void load(byte[] array) throws TlvException {
        // A null array fails here; an empty array loads, but any later findRecord then fails.
        if (array == null) {
            throw new TlvException("Stream is not valid");
        }

        // The bytes are copied, so later changes to the caller's array do not affect the stream.
        buffer = ByteBuffer.allocateDirect(array.length);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(array);
    }

    /**
     * Parse stream record.
     *
     * @param tag       predefined record identifier.
     *
     * @return Returns the record structure.
     * @throws TlvException Throws an exception 
     * if the stream is not initialized or the tag is not found.
     */
    public TlvRecord findRecord(final int tag) throws TlvException {
        if (buffer == null) {
            throw new TlvException("TlvStream not initialized.");
        }

        // Each search starts again from the first record, so the earlier position does not matter.
        buffer.rewind();
        try {
            // Returns the first record with the tag. With no match, reading past the end throws
            // TlvException.
            for (; ;) {
                final TlvRecord record = readRecord();
                if (record.getTag() == tag) {
                    return record;
                }
            }

        } catch (final BufferUnderflowException e) {
            throw new TlvException(e);
        }
    }

    /**
     * Encode stream record.
     *
     * @param tag       predefined record identifier.
     * @param param     encode parameter.
     * @return record as array of bytes.
     */
    public static byte[] encodeRecord(
            final int tag,
            final byte[] param) {

        // The length is one byte, so param must hold at most 255 bytes. Example: tag 0x10, param
        // {0xAA} gives {0x10, 0x01, 0xAA}.
        final byte[] bytes =
                new byte[param.length + 2];

        bytes[0] = (byte) (tag & 0xFF);
        bytes[1] = (byte) (param.length & 0xFF);
        System.arraycopy(param, 0, bytes, 2, param.length);
        return bytes;
    }

    /**
     * Encode stream record with a two byte big endian value.
     *
     * @param tag       predefined record identifier.
     * @param param     encode parameter.
     * @return record as array of bytes.
     */
    public static byte[] encodeWord(
            final int tag,
            final int param) {

        // Only the low 16 bits are kept. Example: param 0x1234 gives {tag, 0x02, 0x12, 0x34}.
        return new byte[] {
                (byte) (tag & 0xFF),
                (byte) 2,
                (byte) ((param >> 8) & 0xFF),
                (byte) (param & 0xFF),
        };
    }

    /**
     * Read stream record.
     *
     * @return record as tlv parameter.
     */
    private TlvRecord readRecord() throws TlvException {
        final int tag;
        final byte[] value;

        try {
            // Tag and length are single unsigned bytes, so both range from 0 to 255.
            tag = 0xFF & buffer.get();
            final int len = 0xFF & buffer.get();
            value = new byte[len];

            // A value shorter than its length byte underflows, and the call fails with
            // TlvException.
            buffer.get(value, 0, len);
        } catch (final BufferUnderflowException e) {
            throw new TlvException(e);
        }

        return new TlvRecord(tag, value);
    }
}
