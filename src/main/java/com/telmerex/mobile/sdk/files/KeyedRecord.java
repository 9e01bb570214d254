package com.telmerex.mobile.sdk.files;

/**
 * A record to store under an id.
 */
public interface KeyedRecord {

    String getId();

    byte[] getRecord();
}
