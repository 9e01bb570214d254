package com.cynefen.sdk.ble.core;

/**
 * The controller's status for a connection change (Bluetooth Core specification error codes).
 */
public enum HciStatus {
    SUCCESS(0x00),
    CONNECTION_TIMEOUT(0x08),
    REMOTE_USER_TERMINATED_CONNECTION(0x13),
    LOCAL_HOST_TERMINATED_CONNECTION(0x16),
    ERROR(0x85);

    public final int value;

    HciStatus(int value) {
        this.value = value;
    }

    static HciStatus fromValue(int value) {
        for (HciStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        // Codes not listed map to ERROR, so an unlisted reason cannot be told apart from 0x85.
        return ERROR;
    }
}
