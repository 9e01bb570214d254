package com.telmerex.mobile.sdk.blelib;

import android.bluetooth.BluetoothDevice;

import com.telmerex.mobile.sdk.types.IdMode;

import java.util.UUID;

/**
 * Receives the BLE library's events per role; the library hands them on from its controller.
 */
public interface BleLibListener {

    /** The connection to a reader was closed. */
    void onReaderLost(UUID readerUuid, BleLibRole role);

    /** A reader has connected. */
    void onReaderConnected(UUID readerUuid, BleLibRole role);

    /** A service has been stopped. */
    void onServiceStopped(BleLibRole role, long serviceCode, IdMode mode);

    /** A service has been registered and is ready for readers. */
    void onServiceReady(BleLibRole role, long serviceCode, IdMode mode);

    /** Returns the answer to a request a reader wrote, or null to refuse it. */
    byte[] exchangeData(BleLibRole role, long serviceCode, IdMode mode, byte[] request, UUID readerUuid) throws BleException;

    /** A reader has read the whole answer. */
    void onDataSent(BleLibRole role, long serviceCode, IdMode mode, byte[] response, UUID readerUuid);

    /**
     * Uses the same state codes as BleLibCallback.onInterfaceStateChanged, reported here per role
     * rather than per source.
     */
    void onInterfaceStateChanged(BleLibRole role, BleLibStateCode code);

    /** A reader seen by a scan: its manufacturer data (empty when not connectable). */
    void onAdvertisementReceived(BleLibRole role, byte[] data, boolean connectable, long timestamp, int rssi, int txPower, UUID readerUuid, BluetoothDevice device);

    /**
     * The BLE error code says why the connection to that reader failed, and the message adds
     * detail.
     */
    void onConnectionFailed(BleErrorCode error, String message, UUID readerUuid, BleLibRole role);
}
