package com.telmerex.mobile.sdk.plugindb;

import com.telmerex.mobile.sdk.files.KeyedRecord;

/**
 * A stored record as it is in the table: its id and its bytes.
 */
public class PlainRecord implements KeyedRecord {
    private final String id;
    private final byte[] record;

    /**
     * Both values are kept as given, and getRecord returns the same array, not a copy.
     */
    public PlainRecord(String id, byte[] record) {
        this.id = id;
        this.record = record;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public byte[] getRecord() {
        return record;
    }
}
