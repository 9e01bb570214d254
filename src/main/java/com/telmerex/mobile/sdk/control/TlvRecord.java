package com.telmerex.mobile.sdk.control;

public class TlvRecord {

    private int tag;
    private byte[] value;

    /**
     * Creates a record from a tag and a copy of the payload.
     *
     * @param tag pre defined record identifier.
     * @param bytes tlv payload.
     */
    public TlvRecord(int tag, byte[] bytes) {
        // The payload is copied, so changing the caller's array later leaves this record
        // unchanged.
        this.tag = tag;

        final byte[] array =
                new byte[bytes.length + 2];

        value = new byte[bytes.length];
        System.arraycopy(bytes, 0, value, 0, bytes.length);

        array[0] = (byte) (this.tag & 0xFF);
        array[1] = (byte) (value.length & 0xFF);
        System.arraycopy(bytes, 0, array, 2, bytes.length);
    }

    /**
     * Gets the tlv record tag.
     *
     * @return Returns the tag.
     */
    public int getTag() {
        return tag;
    }

    /**
     * Gets a copy of the tlv record payload.
     *
     * @return Returns the payload bytes.
     */
    public byte[] getValue() {
        // A copy is returned so callers cannot change the stored payload.
        return value.clone();
    }

    /**
     * Gets the tlv record payload length.
     *
     * @return Returns the payload size in bytes.
     */
    public int getLength() {
        return value.length;
    }
}
