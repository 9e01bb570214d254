package com.cynefen.sdk.ble.models;

import com.cynefen.sdk.enums.DoorType;
import com.cynefen.sdk.model.AccessPointPath;

/**
 * One reader a BLE credential opens: the id it advertises (a Bluetooth reader's uid or a control
 * lock's serial number), its access point, door type and device model.
 */
public class ReaderData {
    /**
     * Holds either a uid or a serial number depending on the reader, so it need not be a UUID
     * string.
     */
    private final String readerUuid;
    private final AccessPointPath accessPointPath;
    private final DoorType doorType;
    private final String deviceModelId;

    public ReaderData(String readerUuid, AccessPointPath accessPointPath, DoorType doorType, String deviceModelId) {
        this.readerUuid = readerUuid;
        this.accessPointPath = accessPointPath;
        this.doorType = doorType;
        this.deviceModelId = deviceModelId;
    }

    public String getReaderUuid() {
        return readerUuid;
    }

    public AccessPointPath getAccessPointPath() {
        return accessPointPath;
    }

    public DoorType getDoorType() {
        return doorType;
    }

    public String getDeviceModelId() {
        return deviceModelId;
    }
}
