/*
 * Holds a plugin record as a serial, data and signature, or as a text label and data. The serial
 * constructor leaves the label empty, and the label constructor sets serial 0 and an empty
 * signature. Arrays are cloned in and out. getBytes encodes only the serial and returns an empty
 * array if encoding fails.
 */
package com.telmerex.mobile.sdk.plugindb;

import com.telmerex.mobile.sdk.core.PluginRecord;
import com.telmerex.mobile.sdk.util.Base64Codec;

public class SimpleRecord
        implements PluginRecord
{
    private long serial;
    private byte[] data;
    private byte[] signature;
    private String label;

    public SimpleRecord(long serial, byte[] data, byte[] signature)
    {
        this.serial = serial;
        this.data = data.clone();
        this.signature = signature.clone();
        this.label = "";
    }

    public SimpleRecord(String label, byte[] data)
    {
        this.serial = 0L;
        this.data = data.clone();
        this.signature = new byte[0];
        this.label = label;
    }

    @Override
    public String getLabel()
    {
        return this.label;
    }

    @Override
    public long getSerial()
    {
        return this.serial;
    }

    @Override
    public byte[] getSignature()
    {
        return this.signature.clone();
    }

    @Override
    public byte[] getBytes()
    {
        byte[] result = new byte[0];
        try {
            result = Base64Codec.toBytes(this.serial);
        } catch (Exception e) {
            result = new byte[0];
        }
        return result;
    }

    @Override
    public byte[] getData()
    {
        return this.data.clone();
    }

    @Override
    public void setData(byte[] data)
    {
        this.data = data.clone();
    }
}
