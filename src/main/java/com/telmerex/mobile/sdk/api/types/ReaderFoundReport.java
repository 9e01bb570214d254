package com.telmerex.mobile.sdk.api.types;

import java.util.UUID;

/**
 * A reader found by a scan; hand it to connectToReader to connect.
 */
public interface ReaderFoundReport {

    ReaderOperationMode getReaderOperationMode();

    byte[] getReaderDesignator();

    UUID getReaderUuid();

    int getRssi();

    /**
     * An int with no absent value, so check hasTxPower before using it.
     */
    int getTxPower();

    boolean hasTxPower();

    long getTimestamp();
}
