package com.telmerex.mobile.sdk.serialization;

/**
 * A record of a table with numeric ids: its id, its sort key (end), its payload and a second
 * payload. The store assigns the id and keeps the sort key and the payload.
 */
public class PairedRecord {
    private final long end;
    private final byte[] payload;

    public PairedRecord(long id, long end, byte[] payload, byte[] extra) {
        this.end = end;
        this.payload = payload;
    }

    public long getEnd() {
        return end;
    }

    /**
     * Returns the array given to the constructor, not a copy. Changes to it therefore show in the
     * record.
     */
    public byte[] getPayload() {
        return payload;
    }
}
