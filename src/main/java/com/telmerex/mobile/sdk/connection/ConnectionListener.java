package com.telmerex.mobile.sdk.connection;

import com.telmerex.mobile.sdk.bluetooth.BluetoothReader;
import com.telmerex.mobile.sdk.state.BleErrorType;

/**
 * Told when a link to a reader comes up, fails or closes.
 */
public interface ConnectionListener {

    void onConnectionStarted(BluetoothReader conn);

    /**
     * Reported only for the link being opened: a stack failure, an abort or a failed start.
     */
    void onConnectionFailed(BluetoothReader conn, BleErrorType error, String message);

    void onConnectionClosed(BluetoothReader conn);
}
