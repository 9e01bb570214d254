package com.telmerex.mobile.sdk.files;

/**
 * A record to store under an id.
 */
public interface ByteTransfer {

    String getId();

    byte[] getRecord();
}
