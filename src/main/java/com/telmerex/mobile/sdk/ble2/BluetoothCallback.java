package com.telmerex.mobile.sdk.ble2;

import android.bluetooth.BluetoothDevice;
import android.util.SparseArray;

import com.telmerex.mobile.sdk.blelib.BleLibRole;
import com.telmerex.mobile.sdk.bluetooth2.BleService;
import com.telmerex.mobile.sdk.state.BleErrorType;
import com.telmerex.mobile.sdk.state.BleEvent;

import java.util.UUID;

/**
 * Callbacks reported by {@link BluetoothController}.
 */
public interface BluetoothCallback {

    /**
     * Reports that a service was stopped.
     *
     * @param service the service concerned
     */
    void onServiceStopped(BleService service);

    /**
     * Reports whether a service was registered on the GATT server.
     *
     * @param service    the service concerned, or null if it is not registered
     * @param registered true if the service was registered
     */
    void onServiceRegistered(BleService service, boolean registered);

    /**
     * Delivers data received for a service.
     *
     * @param service the service concerned
     * @param data    the received payload
     * @param peerId  the id of the remote device
     */
    void onServiceData(BleService service, byte[] data, UUID peerId);

    /**
     * Reports a device found while scanning as central.
     *
     * @param role             the role of the connection
     * @param manufacturerData the scanned data
     * @param connectable      flag reported by the scan
     * @param timestamp        the time of the scan result
     * @param rssi             the signal strength of the scan result
     * @param txPower          the transmit power reported by the scan
     * @param remoteDeviceId   the id of the remote device
     * @param originDevice     the scanned device
     */
    void onScanResult(BleLibRole role, SparseArray<byte[]> manufacturerData, boolean connectable, long timestamp,
        int rssi, int txPower, UUID remoteDeviceId, BluetoothDevice originDevice);

    /**
     * Reports a status change of a Bluetooth role.
     *
     * @param role the role concerned
     * @param event the new status
     */
    void onStatusChanged(BleLibRole role, BleEvent event);

    /**
     * Reports that a connection to a device has started.
     *
     * @param peerId the id of the remote device
     * @param role   the role of the connection
     */
    void onDeviceConnected(UUID peerId, BleLibRole role);

    /**
     * Reports a connection error.
     *
     * @param peerId the id of the remote device
     * @param role   the role of the connection
     * @param error  the error type
     * @param detail additional error details
     */
    void onDeviceError(UUID peerId, BleLibRole role, BleErrorType error, String detail);

    /**
     * Reports that the connection to a device was closed.
     *
     * @param peerId the id of the remote device
     * @param role   the role of the connection
     */
    void onDeviceDisconnected(UUID peerId, BleLibRole role);

    /**
     * Returns the reply to data received for a service.
     *
     * @param service the service concerned
     * @param data    the received payload
     * @param peerId  the id of the remote device
     * @return the reply, or null to reject the request
     */
    byte[] onServiceRequest(BleService service, byte[] data, UUID peerId);
}
