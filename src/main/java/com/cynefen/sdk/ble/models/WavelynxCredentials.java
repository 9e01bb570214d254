package com.cynefen.sdk.ble.models;

/**
 * The credential JSON a transaction with a Bluetooth reader starts with.
 */
public class WavelynxCredentials {
    private final String userId;
    private final String accessPointId;
    private final String bleCredential;
    private final int timeFrame;

    /**
     * Values are kept as given; nothing here checks them for null or range.
     */
    public WavelynxCredentials(String userId, String accessPointId, String bleCredential, int timeFrame) {
        this.userId = userId;
        this.accessPointId = accessPointId;
        this.bleCredential = bleCredential;
        this.timeFrame = timeFrame;
    }
}
