package com.cynefen.sdk.ble.models;

import java.util.List;

/**
 * A pass holder's BLE credential and the readers it is for: the user id and credential from the
 * pass, the pass's time frame in seconds, and the weakest RSSI a reader may be heard at.
 */
public class CynefenBLECredential {
    private final String userId;
    private final String bleCredential;
    /**
     * Kept as given, not copied.
     */
    private final List<ReaderData> accessPoints;
    private final int timeFrame;
    /**
     * A larger, less negative value is a stronger signal. With -70, a reader heard at -65 passes
     * and one at -80 does not.
     */
    private final int minimumAllowedRssi;

    public CynefenBLECredential(String userId, String bleCredential, List<ReaderData> accessPoints, int timeFrame, int minimumAllowedRssi) {
        this.userId = userId;
        this.bleCredential = bleCredential;
        this.accessPoints = accessPoints;
        this.timeFrame = timeFrame;
        this.minimumAllowedRssi = minimumAllowedRssi;
    }

    public String getUserId() {
        return userId;
    }

    public String getBleCredential() {
        return bleCredential;
    }

    public List<ReaderData> getAccessPoints() {
        return accessPoints;
    }

    public int getTimeFrame() {
        return timeFrame;
    }

    public int getMinimumAllowedRssi() {
        return minimumAllowedRssi;
    }
}
