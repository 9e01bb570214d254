package com.cynefen.sdk.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Whether a characteristic write waits for the peripheral's acknowledgement.
 */
public enum WriteType {
    /**
     * WRITE_TYPE_DEFAULT is the acknowledged write; onCharacteristicWrite follows the peripheral's
     * response.
     */
    WITH_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT),
    WITHOUT_RESPONSE(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

    public final int writeType;

    WriteType(int writeType) {
        this.writeType = writeType;
    }
}
