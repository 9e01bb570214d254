package com.cynefen.sdk.onair.model;

/**
 * An access point (device object) a reader command applies to.
 */
public class CynefenReaderCommandAccessPoint {
    /**
     * Held as a long, while getReaderCommands takes the ids as strings.
     */
    private long deviceObjectId;

    public long getDeviceObjectId() {
        return deviceObjectId;
    }
}
