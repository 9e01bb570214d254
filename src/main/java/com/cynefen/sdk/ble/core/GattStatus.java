package com.cynefen.sdk.ble.core;

import android.bluetooth.BluetoothGatt;

/**
 * The status a GATT operation ends with.
 */
public enum GattStatus {
    SUCCESS(BluetoothGatt.GATT_SUCCESS),
    FAILURE(BluetoothGatt.GATT_FAILURE);

    public final int value;

    GattStatus(int value) {
        this.value = value;
    }

    static GattStatus fromValue(int value) {
        return value == BluetoothGatt.GATT_SUCCESS ? SUCCESS : FAILURE;
    }
}
