/*
 * Holds one plugin record made of a serial, a data payload, a primary and secondary FileName and a
 * signature. Byte arrays are cloned on the way in and out, so callers cannot alter the stored
 * copies, while the FileName objects are kept as given. getBytes builds a blob from serial and
 * names only, leaving the payload out.
 */
package com.telmerex.mobile.sdk.plugindb;

import com.telmerex.mobile.sdk.core.PluginRecord;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.model.FileNameException;
import com.telmerex.mobile.sdk.util.Base64Codec;

public class EncryptedRecord
        implements PluginRecord
{
    private long serial;
    private byte[] data;
    private FileName label;
    private FileName secondary;
    private byte[] signature;

    /**
     * Records built with this constructor start with an empty signature.
     */
    public EncryptedRecord(long serial, FileName label, FileName secondary, byte[] data)
    {
        this.serial = serial;
        this.data = data.clone();
        this.label = label;
        this.secondary = secondary;
        this.signature = new byte[0];
    }

    public EncryptedRecord(long serial, byte[] data, FileName label, FileName secondary, byte[] signature)
    {
        this.serial = serial;
        this.data = data.clone();
        this.label = label;
        this.secondary = secondary;
        this.signature = signature.clone();
    }

    @Override
    public String getLabel()
    {
        String ret;
        try
        {
            // A name that cannot be rendered as text yields an empty label instead of an
            // exception.
            ret = this.label.toString();
        } catch (FileNameException e) {
            ret = "";
        }
        return ret;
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
            byte[] serialBytes = Base64Codec.toBytes(this.serial);
            byte[] labelBytes = this.label.getBytes();
            byte[] secondaryBytes = this.secondary.getBytes();
            // Example: a serial encoding to 8 bytes, a 4-byte label and a 6-byte secondary give 18
            // bytes, with the label at offset 8 and the secondary at offset 12.
            result = new byte[serialBytes.length + labelBytes.length + secondaryBytes.length];
            System.arraycopy(serialBytes, 0, result, 0, serialBytes.length);
            System.arraycopy(labelBytes, 0, result, serialBytes.length, labelBytes.length);
            System.arraycopy(secondaryBytes, 0, result, serialBytes.length + labelBytes.length, secondaryBytes.length);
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

    public FileName getSecondary()
    {
        // Returns the stored FileName itself, not a copy.
        return this.secondary;
    }

    @Override
    public void setData(byte[] data)
    {
        this.data = data.clone();
    }
}
