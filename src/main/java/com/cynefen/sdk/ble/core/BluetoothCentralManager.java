/*
 * Wraps Android's LE scanner and GATT connection setup in one event stream. Scan results are
 * posted to the handler and mapped to cached BluetoothPeripheral objects keyed by address. Each
 * peripheral reports its connection changes back through connected and disconnected. The manager
 * remembers the connected peripheral, which lets it tell a dropped link from a failed attempt.
 * Starting a scan stops the previous one first, and results from a replaced scan are dropped.
 */
package com.cynefen.sdk.ble.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The BLE central: scans for peripherals and connects to them. Its events go to the callback on
 * the given handler. One {@link BluetoothPeripheral} object stands for each device address.
 */
@SuppressLint("MissingPermission")
public class BluetoothCentralManager {

    private final Context context;
    private final BluetoothCentralManagerCallback callback;
    private final Handler handler;
    /**
     * Cache keyed by device address, so repeated scan results for one device reuse the same object
     * and its state.
     */
    private final Map<String, BluetoothPeripheral> peripherals = new HashMap<>();
    /**
     * Set on a successful connection and cleared on its disconnect; disconnected compares against
     * it to choose which event to send.
     */
    private BluetoothPeripheral connectedPeripheral;
    /**
     * The live scan's callback, or null when no scan runs; queued results check it to drop events
     * from a scan that has since been replaced.
     */
    private ScanCallback scanCallback;

    public BluetoothCentralManager(Context context, BluetoothCentralManagerCallback callback, Handler handler) {
        this.context = context;
        this.callback = callback;
        this.handler = handler;
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the Bluetooth service is unavailable; the scan methods then return without
        // doing anything.
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Android shows a pairing request as a dialog, rather than a notification, only shortly after
     * a discovery; a discovery of a second keeps such requests in the foreground.
     */
    public void startPairingPopupHack() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null && adapter.startDiscovery()) {
            // No cancel is scheduled when startDiscovery fails to start.
            handler.postDelayed(adapter::cancelDiscovery, 1000);
        }
    }

    public void scanForPeripherals() {
        startScan(null);
    }

    public void scanForPeripheralsWithServices(UUID[] serviceUuids) {
        List<ScanFilter> filters = new ArrayList<>();
        // Each UUID becomes its own filter, and a device matching any one of them is reported.
        for (UUID uuid : serviceUuids) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        startScan(filters);
    }

    private void startScan(List<ScanFilter> filters) {
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        // Stopping first keeps only one scan running, so a second call replaces the first rather
        // than adding to it.
        stopScan();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handler.post(() -> {
                    // This check runs on the handler after the post, so results queued before a
                    // stopScan or a new scan are dropped.
                    if (scanCallback == this) {
                        callback.onDiscoveredPeripheral(getPeripheral(result.getDevice().getAddress()), result);
                    }
                });
            }
        };
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(filters, settings, scanCallback);
    }

    public void stopScan() {
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanCallback != null && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    /**
     * Synchronized so two lookups of a new address cannot create two objects for the same device.
     */
    private synchronized BluetoothPeripheral getPeripheral(String address) {
        BluetoothPeripheral peripheral = peripherals.get(address);
        if (peripheral == null) {
            peripheral = new BluetoothPeripheral(context, getAdapter().getRemoteDevice(address), this, handler);
            peripherals.put(address, peripheral);
        }
        return peripheral;
    }

    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        // The peripheral keeps this callback for its GATT events; the connection outcome comes
        // back through connected or disconnected.
        peripheral.connect(peripheralCallback);
    }

    public BluetoothPeripheral getConnectedPeripheral() {
        return connectedPeripheral;
    }

    void connected(BluetoothPeripheral peripheral) {
        connectedPeripheral = peripheral;
        callback.onConnectedPeripheral(peripheral);
    }

    /**
     * A link that drops before it was up is a failed connection.
     */
    void disconnected(BluetoothPeripheral peripheral, HciStatus status) {
        if (connectedPeripheral == peripheral) {
            connectedPeripheral = null;
            callback.onDisconnectedPeripheral(peripheral, status);
        } else {
            callback.onConnectionFailed(peripheral, status);
        }
    }
}
