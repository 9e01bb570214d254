package com.cynefen.sdk.ble.models;

/**
 * One message of the BLE engine, read from its JSON: what to do (bleManagerData), the bytes to
 * send and, for NOTIFY_ME, a length in seconds.
 */
public class Stlv {
    /**
     * Read from the engine's JSON only; the class has no setters.
     */
    private BleManagerData bleManagerData;
    private byte[] transmitBytes;
    private int length;

    public BleManagerData getBleManagerData() {
        return bleManagerData;
    }

    /**
     * The stored array itself is returned, so changing it changes this message.
     */
    public byte[] getTransmitBytes() {
        return transmitBytes;
    }

    public int getLength() {
        return length;
    }
}
