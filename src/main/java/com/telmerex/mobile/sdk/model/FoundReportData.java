/*
 * Holds one reader-found report as a plain value object. ReaderReportConverter creates it empty
 * and fills every field in a single setValues call. The getters then hand the values out through
 * the public report interface. The Bluetooth device is stored with the report so the converter can
 * later turn the report back into an advertisement.
 */
package com.telmerex.mobile.sdk.model;

import android.bluetooth.BluetoothDevice;

import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.ReaderOperationMode;

import java.util.UUID;

public class FoundReportData implements ReaderFoundReport {
    //BluetoothDevice not part of public API of ReaderFoundReport interface.
    BluetoothDevice bluetoothDevice;
    ReaderOperationMode operationMode;
    byte[] readerDesignator;
    int rssi;
    int txPower;
    /**
     * Tells whether txPower carries a reported value. hasTxPower returns this flag, so callers
     * should check it before relying on getTxPower.
     */
    boolean txPowerPresent;
    long timestamp;
    UUID readerUuid;

    public BluetoothDevice getBluetoothDevice() {
        return this.bluetoothDevice;
    }

    @Override
    public byte[] getReaderDesignator() {
        return this.readerDesignator;
    }

    @Override
    public ReaderOperationMode getReaderOperationMode() {
        return this.operationMode;
    }

    @Override
    public UUID getReaderUuid() {
        return this.readerUuid;
    }

    @Override
    public int getRssi() {
        return this.rssi;
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public int getTxPower() {
        return this.txPower;
    }

    @Override
    public boolean hasTxPower() {
        return this.txPowerPresent;
    }

    @Override
    public String toString() {
        return "Acme Mobile Reader Found Report, Reader Uuid: " + this.getReaderUuid() + " RSSI: " + this.getRssi() + " timestamp: " + this.getTimestamp();
    }

    /**
     * Overwrites all eight fields at once and validates nothing. The designator array reference is
     * kept as given, so getReaderDesignator returns that same array.
     */
    public void setValues(ReaderOperationMode operationMode, byte[] readerDesignator, int rssi, int txPower,
                          boolean txPowerPresent, long timestamp, UUID readerUuid, BluetoothDevice bluetoothDevice) {
        this.operationMode = operationMode;
        this.readerDesignator = readerDesignator;
        this.rssi = rssi;
        this.txPower = txPower;
        this.txPowerPresent = txPowerPresent;
        this.timestamp = timestamp;
        this.readerUuid = readerUuid;
        this.bluetoothDevice = bluetoothDevice;
    }
}
