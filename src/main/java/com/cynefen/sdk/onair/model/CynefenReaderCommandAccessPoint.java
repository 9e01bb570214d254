package com.cynefen.sdk.onair.model;

/**
 * An access point (device object) a reader command applies to.
 */
public class CynefenReaderCommandAccessPoint {
    private long deviceObjectId;
    private String name;

    public long getDeviceObjectId() {
        return deviceObjectId;
    }

    public String getName() {
        return name;
    }
}
