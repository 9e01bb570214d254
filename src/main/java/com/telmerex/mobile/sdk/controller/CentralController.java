/*
 * Runs one low-latency BLE scan, filtered to the two service UUIDs given to initialize, which must
 * be called first. Starts, failures, stops and each result are reported to the ScanListener. A
 * five-slot ring of start times shows whether Android would refuse another start. The scanning
 * flag is guarded by the instance lock, and listener calls are made outside it.
 */
package com.telmerex.mobile.sdk.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Scans for readers that advertise one of the SDK's service UUIDs.
 */
public class CentralController {
    // Android refuses a sixth scan start within 30 seconds.
    private static final int MAX_STARTS = 5;
    private static final long START_WINDOW_MS = 30000;

    private BluetoothAdapter adapter;
    private ScanListener listener;
    private List<ScanFilter> filters;
    private BluetoothLeScanner scanner;
    private boolean scanning;
    /**
     * Elapsed-realtime of the last five scan starts; nextStart is the slot to overwrite next,
     * which holds the oldest start once all slots are filled.
     */
    private final long[] starts = new long[MAX_STARTS];
    private int nextStart;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            // A result without a scan record is reported with null manufacturer data.
            listener.onDeviceScanned(result.getDevice(), result.isConnectable(),
                record == null ? null : record.getManufacturerSpecificData(),
                result.getRssi(), result.getTxPower(), result.getTimestampNanos());
        }

        @Override
        public void onScanFailed(int errorCode) {
            synchronized (CentralController.this) {
                // Cleared so that a later startScanning starts again instead of returning early.
                scanning = false;
            }
            listener.onScanStarted(false);
        }
    };

    public void initialize(BluetoothAdapter adapter, ScanListener listener, boolean legacy, UUID pairingUuid, UUID serviceUuid) {
        this.adapter = adapter;
        this.listener = listener;
        this.filters = Arrays.asList(
            new ScanFilter.Builder().setServiceUuid(new ParcelUuid(pairingUuid)).build(),
            new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build());
    }

    public synchronized boolean isActive() {
        return scanning;
    }

    /**
     * True when a scan start now would be refused for starting too often.
     */
    public synchronized boolean isBusy() {
        // Zero means fewer than five starts so far. With starts at 1000 to 5000 ms, slot 0 holds
        // 1000, so at 20000 ms the gap of 19000 is under 30000 and this is busy; from 31000 ms on
        // it is not.
        long oldest = starts[nextStart];
        return oldest != 0 && SystemClock.elapsedRealtime() - oldest < START_WINDOW_MS;
    }

    public void startScanning() {
        synchronized (this) {
            if (scanning) {
                return;
            }
            scanner = adapter.getBluetoothLeScanner();
            // With no scanner, nothing is recorded or started and the listener is told false.
            if (scanner != null) {
                starts[nextStart] = SystemClock.elapsedRealtime();
                nextStart = (nextStart + 1) % MAX_STARTS;
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                scanner.startScan(filters, settings, callback);
                scanning = true;
            }
        }
        listener.onScanStarted(scanner != null);
    }

    public void stopScanning() {
        synchronized (this) {
            if (!scanning) {
                return;
            }
            scanning = false;
            scanner.stopScan(callback);
        }
        listener.onCentralIdle(true);
    }
}
