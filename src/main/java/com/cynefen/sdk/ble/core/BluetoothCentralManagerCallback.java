package com.cynefen.sdk.ble.core;

import android.bluetooth.le.ScanResult;

/**
 * Events of a {@link BluetoothCentralManager}, delivered on its handler; override the ones needed.
 */
public abstract class BluetoothCentralManagerCallback {

    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
    }

    public void onConnectionFailed(BluetoothPeripheral peripheral, HciStatus status) {
    }

    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, HciStatus status) {
    }

    /**
     * Called for every advertisement while a scan runs, so the same peripheral object can arrive
     * many times with new results.
     */
    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
    }

    public void onBluetoothAdapterStateChanged(int state) {
    }
}
