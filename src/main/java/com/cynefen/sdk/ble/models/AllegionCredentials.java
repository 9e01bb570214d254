package com.cynefen.sdk.ble.models;

/**
 * The credential JSON a transaction with a control lock starts with: this device's id, the
 * protocol version, the lock's model and generation, and whether the server authenticates the
 * exchange.
 */
public class AllegionCredentials {
    /**
     * No getters exist, so the values leave only through reflection-based serialization. Renaming
     * a field changes its JSON key.
     */
    private final String deviceId;
    private final String version;
    private final String deviceModelId;
    private final boolean firstGeneration;
    private final boolean remoteAuthentication;

    public AllegionCredentials(String deviceId, String version, String deviceModelId, boolean firstGeneration, boolean remoteAuthentication) {
        this.deviceId = deviceId;
        this.version = version;
        this.deviceModelId = deviceModelId;
        this.firstGeneration = firstGeneration;
        this.remoteAuthentication = remoteAuthentication;
    }
}
