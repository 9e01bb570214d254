package com.telmerex.mobile.sdk.controller;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

/**
 * Told what the central controller's scan does.
 */
public interface ScanListener {

    /**
     * False when no scanner was available or Android reported that the scan failed.
     */
    void onScanStarted(boolean started);

    /** Scanning has stopped. */
    void onCentralIdle(boolean idle);

    /** A device seen by the scan, with its manufacturer data by manufacturer id. */
    void onDeviceScanned(BluetoothDevice device, boolean connectable, SparseArray<byte[]> data, int rssi, int txPower, long timestamp);
}
