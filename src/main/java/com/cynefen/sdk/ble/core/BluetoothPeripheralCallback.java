package com.cynefen.sdk.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Events of a connected {@link BluetoothPeripheral}, delivered on the central manager's handler;
 * override the ones needed.
 */
public abstract class BluetoothPeripheralCallback {

    public void onServicesDiscovered(BluetoothPeripheral peripheral) {
    }

    /**
     * Called after every descriptor write. isNotifying already reflects the outcome by then.
     */
    public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, GattStatus status) {
    }

    /**
     * value is the last value passed to writeCharacteristic, not something read back from the
     * peripheral.
     */
    public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
    }

    /**
     * A read's result or a notification.
     */
    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, GattStatus status) {
    }
}
