package com.cynefen.sdk.ble.core;

import android.bluetooth.BluetoothGatt;

/**
 * The connection interval asked of the peripheral; HIGH gives the fastest exchange.
 */
public enum ConnectionPriority {
    /**
     * value is passed straight to BluetoothGatt.requestConnectionPriority.
     */
    HIGH(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

    public final int value;

    ConnectionPriority(int value) {
        this.value = value;
    }
}
