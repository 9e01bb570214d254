package com.telmerex.mobile.sdk.api.types;

/**
 * Operation mode a reader advertises.
 */
public enum ReaderOperationMode {
    /**
     * Read through ReaderFoundReport.getReaderOperationMode for each found reader.
     */
    CONNECTABLE,
    SLEEP
}
