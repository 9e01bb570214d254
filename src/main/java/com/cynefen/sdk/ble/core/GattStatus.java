package com.cynefen.sdk.ble.core;

import android.bluetooth.BluetoothGatt;

/**
 * The status a GATT operation ends with.
 */
public enum GattStatus {
    SUCCESS,
    FAILURE;

    static GattStatus fromValue(int value) {
        // Any status other than GATT_SUCCESS becomes FAILURE, and the numeric code is lost.
        return value == BluetoothGatt.GATT_SUCCESS ? SUCCESS : FAILURE;
    }
}
