/*
 * Wraps one Android GATT characteristic whose property and permission flags are derived from an
 * AccessMode in the constructor. The platform object is built once there, and getCharacteristic
 * hands out that same object. Equality and hashing use only the UUID, so two wrappers with the
 * same UUID but different modes are equal.
 */
package com.telmerex.mobile.sdk.bluetooth2;

import android.bluetooth.BluetoothGattCharacteristic;

import com.telmerex.mobile.sdk.gatt.AccessMode;

import java.util.UUID;

public class BleCharacteristic {
    private AccessMode accessMode;

    private BluetoothGattCharacteristic characteristic;
    private UUID uuid;

    public BleCharacteristic(UUID uuid, AccessMode mode) {
        int property;
        int permission;
        this.uuid = uuid;
        this.accessMode = mode;
        // Properties: read (2), write (8), both (10); permissions: read (1), write (16), both (17)
        switch (mode) {
            case ReadOnly:
                permission = BluetoothGattCharacteristic.PERMISSION_READ;
                property = BluetoothGattCharacteristic.PROPERTY_READ;
                break;
            case WriteOnly:
                property = BluetoothGattCharacteristic.PROPERTY_WRITE;
                permission = BluetoothGattCharacteristic.PERMISSION_WRITE;
                break;
            // Any mode other than ReadOnly and WriteOnly falls here and gets both read and write.
            // A null mode instead throws NullPointerException from the switch.
            default:
                property = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
                permission = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
                break;
        }
        this.characteristic = new BluetoothGattCharacteristic(this.uuid, property, permission);
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return this.characteristic;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof BleCharacteristic)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!((BleCharacteristic) obj).uuid.equals(this.uuid)) {
            return false;
        }
        return true;
    }

    /**
     * Hashes only the UUID, which matches equals. A null UUID gives 0 + 181 = 181.
     */
    public int hashCode() {
        UUID uuid = this.uuid;
        return (uuid == null ? 0 : uuid.hashCode()) + 181;
    }
}
