/*
 * Holds the values taken from one BLE advertisement of a reader: its advertising mode, designator
 * bytes, RSSI, transmit power, timestamp, UUID and platform device. Every value is set once in the
 * constructor and returned exactly as given, with no checks or conversions.
 */
package com.telmerex.mobile.sdk.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import java.util.UUID;

/**
 * A reader seen in a BLE advertisement: its mode, designator data and signal values.
 */
public class ReaderAdvertisement {

    public enum AdvertisingMode {
        CONNECTABLE,
        SLEEP
    }

    private final AdvertisingMode mode;
    private final byte[] readerDesignator;
    private final int rssi;
    private final int txPower;
    private final long timestamp;
    private final UUID readerUuid;
    private final BluetoothDevice bluetoothDevice;

    /**
     * No argument is checked or copied; null values are kept as they are.
     */
    public ReaderAdvertisement(AdvertisingMode mode, byte[] readerDesignator, int rssi, int txPower, long timestamp,
                      UUID readerUuid, BluetoothDevice bluetoothDevice) {
        this.mode = mode;
        this.readerDesignator = readerDesignator;
        this.rssi = rssi;
        this.txPower = txPower;
        this.timestamp = timestamp;
        this.readerUuid = readerUuid;
        this.bluetoothDevice = bluetoothDevice;
    }

    public AdvertisingMode getMode() {
        return mode;
    }

    public byte[] getReaderDesignator() {
        // Returns the stored array itself, not a copy, so a change made through it shows to every
        // holder of this object.
        return readerDesignator;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    /**
     * A scan reports ScanResult.TX_POWER_NOT_PRESENT when the advertisement has no tx power.
     */
    public boolean hasTxPower() {
        return txPower != ScanResult.TX_POWER_NOT_PRESENT;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public UUID getReaderUuid() {
        return readerUuid;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
