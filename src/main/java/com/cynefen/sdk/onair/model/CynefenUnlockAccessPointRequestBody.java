package com.cynefen.sdk.onair.model;

/**
 * The body of an access point unlock: the pass it is opened with and the device's proximity data.
 */
public class CynefenUnlockAccessPointRequestBody {
    private final String passId;
    /**
     * Has no getters; the fields are read only when the body is serialised for the request.
     */
    private final ProximityData proximityData;

    public CynefenUnlockAccessPointRequestBody(String passId, ProximityData proximityData) {
        this.passId = passId;
        this.proximityData = proximityData;
    }
}
