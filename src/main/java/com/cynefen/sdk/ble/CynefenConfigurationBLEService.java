/*
 * Starts a configuration scan for an access point, using the same per-attempt reset, permission
 * check and timeout as the unlock flow, but it sends no SCANNING result to the listener.
 */
package com.cynefen.sdk.ble;

import android.os.CancellationSignal;

import com.cynefen.sdk.ble.models.CynefenBLECredential;
import com.cynefen.sdk.interfaces.IOnCommunicateWithAccessPointListener;
import com.cynefen.sdk.interfaces.IOnRequestExternalCredentials;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * This variant runs the same scan flow as CynefenBLEService but with config mode switched on and no
 * UUID filter.
 */
public class CynefenConfigurationBLEService extends CynefenBLEServiceBase {

    public CynefenConfigurationBLEService(List<CynefenBLECredential> cynefenBLECredentials, IOnCommunicateWithAccessPointListener listener, IOnRequestExternalCredentials onRequestExternalCredentials) {
        // No BluetoothCentralManager is created here, so bleConnectionManager must already be set
        // when configureAccessPoint runs.
        super(cynefenBLECredentials, listener, onRequestExternalCredentials);
        this.cynefenBLECredentials = cynefenBLECredentials;
        this.onRequestExternalCredentials = onRequestExternalCredentials;
    }

    public void configureAccessPoint(CancellationSignal signal, IOnCommunicateWithAccessPointListener listener) {

        waitedLongEnough = false;
        isResultProcessed = false;
        // Set to true and never cleared in this class, so config mode stays on for the rest of
        // this instance's life.
        isConfigModeOn = true;
        communicateWithAccessPointListener = listener;

        if (arePermissionsGranted()) {
            Gson gson = new Gson();
            advServiceUuids = gson.fromJson(CynefenBLE.getAdvertismentServiceUuids(), new TypeToken<ArrayList<String>>() {
            }.getType());
            bleConnectionManager.startPairingPopupHack();
            bleConnectionManager.scanForPeripherals();
            // Armed only after the scan has started; the signal is passed on unchanged.
            addTimeout(signal);
        }
    }
}
