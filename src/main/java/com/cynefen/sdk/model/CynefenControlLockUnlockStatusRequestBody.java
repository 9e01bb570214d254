package com.cynefen.sdk.model;

/**
 * The lock's answer to an unlock command, as the BLE engine hands it over in JSON, posted to
 * control-lock/{id}/controlLockUnlockStatus.
 */
public class CynefenControlLockUnlockStatusRequestBody {
    /**
     * There are no accessors; the value passes through JSON unchanged.
     */
    private String responsePayload;
}
