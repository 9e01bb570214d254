package com.telmerex.mobile.sdk.control;

/**
 * One field of a reader's advertisement data.
 */
public class AdvertisementField {
    private final byte[] value;

    AdvertisementField(byte[] value) {
        this.value = value;
    }

    public int getLength() {
        return value.length;
    }

    public byte[] getValue() {
        return value.clone();
    }
}
