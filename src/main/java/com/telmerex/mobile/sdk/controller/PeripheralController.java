/*
 * Advertises the service UUID given to initialize as connectable and low-latency, and reports the
 * outcome to the AdvertisingListener. The advertising flag, guarded by the instance lock, is set
 * as soon as an advertiser exists and is cleared on a start failure or a stop. Listener calls are
 * made outside the lock.
 */
package com.telmerex.mobile.sdk.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.ParcelUuid;

import java.util.UUID;

/**
 * Advertises the SDK's peripheral service UUID so that readers connect to the GATT server.
 */
public class PeripheralController {
    private BluetoothAdapter adapter;
    private AdvertisingListener listener;
    private UUID serviceUuid;
    private BluetoothLeAdvertiser advertiser;
    private boolean advertising;

    private final AdvertiseCallback callback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            // Only a start the stack confirms reports true; startAdvertising itself reports only
            // the case of no advertiser.
            listener.onAdvertisingChanged(true);
        }

        @Override
        public void onStartFailure(int errorCode) {
            synchronized (PeripheralController.this) {
                advertising = false;
            }
            listener.onAdvertisingChanged(false);
        }
    };

    public void initialize(BluetoothAdapter adapter, AdvertisingListener listener, boolean legacy, UUID serviceUuid, int connectionLimit) {
        this.adapter = adapter;
        this.listener = listener;
        this.serviceUuid = serviceUuid;
    }

    public synchronized boolean isActive() {
        return advertising;
    }

    public void startAdvertising() {
        synchronized (this) {
            if (advertising) {
                return;
            }
            advertiser = adapter.getBluetoothLeAdvertiser();
            // Set before the stack answers, so a second call returns early while the start is
            // pending; onStartFailure clears it again.
            advertising = advertiser != null;
        }
        if (advertiser == null) {
            listener.onAdvertisingChanged(false);
            return;
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .build();
        AdvertiseData data = new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(serviceUuid)).build();
        advertiser.startAdvertising(settings, data, callback);
    }

    public void stopAdvertising() {
        synchronized (this) {
            if (!advertising) {
                return;
            }
            advertising = false;
            // The same callback object as in startAdvertising must be passed for the stack to stop
            // that advertisement.
            advertiser.stopAdvertising(callback);
        }
        listener.onPeripheralIdle();
    }
}
