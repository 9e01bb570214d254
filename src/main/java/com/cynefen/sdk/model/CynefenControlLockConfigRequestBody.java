package com.cynefen.sdk.model;

/**
 * The lock's request for its configuration, as the BLE engine hands it over in JSON, posted to
 * control-lock/{id}/config. resetTempKey asks for a new temporary key on a repeated attempt.
 */
public class CynefenControlLockConfigRequestBody {
    private String requestPayload;
    /**
     * Defaults to false; set it before serialising a repeated attempt.
     */
    private boolean resetTempKey;

    public void setResetTempKey(boolean resetTempKey) {
        this.resetTempKey = resetTempKey;
    }
}
