package com.telmerex.mobile.sdk.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Splits a reader's advertisement data into its fields, each a length byte and that many bytes.
 * Truncated data and a missing field throw.
 */
public class AdvertisementParser {
    private final List<AdvertisementField> fields = new ArrayList<>();

    public void parse(byte[] data) {
        fields.clear();
        for (int i = 0; i < data.length; i += 1 + (data[i] & 0xFF)) {
            int end = i + 1 + (data[i] & 0xFF);
            if (end > data.length) throw new IllegalArgumentException("Truncated advertisement field");
            fields.add(new AdvertisementField(Arrays.copyOfRange(data, i + 1, end)));
        }
    }

    public AdvertisementField getField(int index) {
        return fields.get(index);
    }
}
