/*
 * Starts an unlock attempt over BLE: it resets the per-attempt flags and records the listener.
 * Only when permissions are granted does it load advertisement service UUIDs from native code,
 * tell the listener it is scanning, start a scan and arm a timeout. The scan manager, timeout and
 * result flags live in CynefenBLEServiceBase, which this class drives.
 */
package com.cynefen.sdk.ble;

import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.cynefen.sdk.ble.core.BluetoothCentralManager;
import com.cynefen.sdk.ble.models.CynefenBLECredential;
import com.cynefen.sdk.ble.utils.StringUtils;
import com.cynefen.sdk.enums.AccessPointCommunicationState;
import com.cynefen.sdk.interfaces.IOnCommunicateWithAccessPointListener;
import com.cynefen.sdk.interfaces.IOnRequestExternalCredentials;
import com.cynefen.sdk.model.AccessPointPath;
import com.cynefen.sdk.model.CynefenResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CynefenBLEService extends CynefenBLEServiceBase {

    public CynefenBLEService(List<CynefenBLECredential> cynefenBLECredentials, IOnCommunicateWithAccessPointListener listener, IOnRequestExternalCredentials onRequestExternalCredentials) {
        super(cynefenBLECredentials, listener, onRequestExternalCredentials);
        // Built from context and bluetoothCentralCallback inherited from the base, with a handler
        // on the main looper.
        bleConnectionManager = new BluetoothCentralManager(context, bluetoothCentralCallback, new Handler(Looper.getMainLooper()));
        this.onRequestExternalCredentials = onRequestExternalCredentials;
    }

    public void unlockDoor(boolean isDatatrail, CancellationSignal cancellationSignal, IOnCommunicateWithAccessPointListener listener) {

        // Cleared before the permission check so state left by an earlier attempt does not carry
        // into this one.
        waitedLongEnough = false;
        isResultProcessed = false;
        communicateWithAccessPointListener = listener;

        if (arePermissionsGranted()) {
            Gson gson = new Gson();
            advServiceUuids = gson.fromJson(CynefenBLE.getAdvertismentServiceUuids(), new TypeToken<ArrayList<String>>() {
            }.getType());
            bleConnectionManager.startPairingPopupHack();
            AccessPointPath path = new AccessPointPath();
            CynefenResult scanningResult = new CynefenResult(AccessPointCommunicationState.SCANNING, path, null, null);
            listener.onResult(scanningResult);
            // Datatrail scans only for the advertised service UUIDs; otherwise every nearby
            // peripheral is scanned.
            if (isDatatrail) {
                bleConnectionManager.scanForPeripheralsWithServices(StringUtils.stringArrayToUuidArray(advServiceUuids));
            } else {
                bleConnectionManager.scanForPeripherals();
            }
            addTimeout(cancellationSignal);
        }
    }
}
