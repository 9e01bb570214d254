/*
 * Holds the settings chosen for one access point: its path, door type, reader id, BLE credential
 * string, device model, two-factor flag, time frame, trusted-network flag and the user's pass
 * credentials. The constructor fills everything except minimumAllowedRssi, which keeps its
 * sentinel value until setMinimumAllowedRssi is called. Every field can be replaced through its
 * setter, and nothing is validated.
 */
package com.cynefen.sdk.onair.model;

import com.cynefen.sdk.enums.DoorType;
import com.cynefen.sdk.model.AccessPointPath;

public class CynefenSelectedAccessPoint {
    private AccessPointPath accessPointPath;
    private String readerUid;
    private String bleCredentials;
    private String deviceModelId;
    private int timeFrame;
    private boolean isTwoFactorEnabled;
    private DoorType doorType;
    /**
     * This holds a reference to the credentials object, so a later setTokens call on that object
     * is also seen through this access point.
     */
    private CynefenOnairPassCredentials passCredentials;
    /**
     * Starts at Integer.MIN_VALUE, -2147483648, the lowest int, and no constructor changes it; it
     * keeps that value until setMinimumAllowedRssi is called.
     */
    private int minimumAllowedRssi = Integer.MIN_VALUE;
    private boolean hasTrustedNetwork;

    /**
     * The parameter order differs from the field order. readerUid, bleCredentials and
     * deviceModelId are three Strings in a row, so passing them in the wrong order still compiles
     * and silently stores each value in the wrong field.
     */
    public CynefenSelectedAccessPoint(
            AccessPointPath accessPointPath,
            DoorType doorType,
            CynefenOnairPassCredentials passCredentials,
            boolean isTwoFactorEnabled,
            int timeFrame,
            String readerUid,
            String bleCredentials,
            String deviceModelId,
            boolean hasTrustedNetwork) {
        this.accessPointPath = accessPointPath;
        this.readerUid = readerUid;
        this.bleCredentials = bleCredentials;
        this.timeFrame = timeFrame;
        this.isTwoFactorEnabled = isTwoFactorEnabled;
        this.doorType = doorType;
        this.deviceModelId = deviceModelId;
        this.passCredentials = passCredentials;
        this.hasTrustedNetwork = hasTrustedNetwork;
    }

    public AccessPointPath getAccessPointPath() {
        return accessPointPath;
    }

    public void setAccessPointPath(AccessPointPath accessPointPath) {
        this.accessPointPath = accessPointPath;
    }

    public String getReaderUid() {
        return readerUid;
    }

    public void setReaderUid(String readerUid) {
        this.readerUid = readerUid;
    }

    public String getBleCredentials() {
        return bleCredentials;
    }

    public void setBleCredentials(String bleCredentials) {
        this.bleCredentials = bleCredentials;
    }

    public int getTimeFrame() {
        return timeFrame;
    }

    public void setTimeFrame(int timeFrame) {
        this.timeFrame = timeFrame;
    }

    public boolean isTwoFactorEnabled() {
        return isTwoFactorEnabled;
    }

    public void setTwoFactorEnabled(boolean twoFactorEnabled) {
        // The parameter is named twoFactorEnabled, so it does not shadow the field, and the
        // assignment needs no this qualifier.
        isTwoFactorEnabled = twoFactorEnabled;
    }

    public DoorType getDoorType() {
        return doorType;
    }

    public void setDoorType(DoorType doorType) {
        this.doorType = doorType;
    }

    public String getDeviceModelId() {
        return deviceModelId;
    }

    public void setDeviceModelId(String deviceModelId) {
        this.deviceModelId = deviceModelId;
    }

    public CynefenOnairPassCredentials getPassCredentials() {
        return passCredentials;
    }

    public void setPassCredentials(CynefenOnairPassCredentials passCredentials) {
        this.passCredentials = passCredentials;
    }

    public int getMinimumAllowedRssi() {
        return minimumAllowedRssi;
    }

    public void setMinimumAllowedRssi(int minimumAllowedRssi) {
        this.minimumAllowedRssi = minimumAllowedRssi;
    }

    public boolean isHasTrustedNetwork() {
        return hasTrustedNetwork;
    }

    public void setHasTrustedNetwork(boolean hasTrustedNetwork) {
        this.hasTrustedNetwork = hasTrustedNetwork;
    }

    /**
     * Prints every field. CynefenOnairPassCredentials has no toString override, so passCredentials
     * appears as a class name and hash.
     */
    @Override
    public String toString() {
        return "CynefenSelectedAccessPoint{" +
                "accessPointPath=" + accessPointPath +
                ", readerUid='" + readerUid + '\'' +
                ", bleCredentials='" + bleCredentials + '\'' +
                ", deviceModelId='" + deviceModelId + '\'' +
                ", timeFrame=" + timeFrame +
                ", isTwoFactorEnabled=" + isTwoFactorEnabled +
                ", doorType=" + doorType +
                ", passCredentials=" + passCredentials +
                ", minimumAllowedRssi=" + minimumAllowedRssi +
                ", hasTrustedNetwork=" + hasTrustedNetwork +
                '}';
    }
}
