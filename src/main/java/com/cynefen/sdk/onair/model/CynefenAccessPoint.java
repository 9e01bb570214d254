package com.cynefen.sdk.onair.model;

import com.cynefen.sdk.enums.DoorType;

/**
 * An access point of a site. A control lock (serial number and device type) opens over BLE as
 * ALLEGION, a Bluetooth reader as WAVELYNX, and anything else through the server as INTERNET.
 */
public class CynefenAccessPoint {
    private String id;
    private String name;
    private boolean twoFactorEnabled;
    private BluetoothReader bluetoothReader;
    private String controlLockSerialNumber;
    private String controlLockDeviceType;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isTwoFactorEnabled() {
        return twoFactorEnabled;
    }

    public BluetoothReader getBluetoothReader() {
        return bluetoothReader;
    }

    public String getControlLockSerialNumber() {
        return controlLockSerialNumber;
    }

    public String getControlLockDeviceType() {
        return controlLockDeviceType;
    }

    public DoorType getDoorType() {
        // Order matters: a serial number wins even when a Bluetooth reader is also set.
        if (controlLockSerialNumber != null) {
            return DoorType.ALLEGION;
        }
        if (bluetoothReader != null) {
            return DoorType.WAVELYNX;
        }
        // With neither set the result is INTERNET; controlLockDeviceType is never consulted here.
        return DoorType.INTERNET;
    }

    public static class BluetoothReader {
        private String readerUid;

        public String getReaderUid() {
            return readerUid;
        }
    }
}
