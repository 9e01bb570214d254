package com.cynefen.sdk.model;

/**
 * The lock's request for unlock credentials, as the BLE engine hands it over in JSON, posted
 * unchanged to control-lock/{id}/controlLockUnlock.
 */
public class CynefenControlLockUnlockRequestBody {
    /**
     * There are no accessors, so this is set and read only through JSON.
     */
    private String requestPayload;
}
