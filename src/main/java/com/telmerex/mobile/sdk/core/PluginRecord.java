package com.telmerex.mobile.sdk.core;

/**
 * A stored plugin record: its data, which a key store may transform, with its label, serial and
 * signature.
 */
public interface PluginRecord extends com.telmerex.mobile.sdk.common.ByteTransfer {

    String getLabel();

    long getSerial();

    byte[] getSignature();

    byte[] getBytes();
}
