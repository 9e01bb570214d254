package com.telmerex.mobile.sdk.serialization;

/**
 * A record of a table with numeric ids: its id, its sort key (end), its payload and a second
 * payload.
 */
public class PairedRecord {
    private final long id;
    private final long end;
    private final byte[] payload;
    private final byte[] extra;

    public PairedRecord(long id, long end, byte[] payload, byte[] extra) {
        this.id = id;
        this.end = end;
        this.payload = payload;
        this.extra = extra;
    }

    public long getEnd() {
        return end;
    }

    public byte[] getPayload() {
        return payload;
    }
}
