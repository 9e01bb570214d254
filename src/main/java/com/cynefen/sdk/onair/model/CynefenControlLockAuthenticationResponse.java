package com.cynefen.sdk.onair.model;

import com.google.gson.annotations.SerializedName;

/**
 * The server's answer to a control lock's request for unlock credentials: the command for the
 * lock, handed to the BLE engine as JSON, and the state of the exchange (for example
 * COMMUNICATING while the lock's answer is awaited).
 */
public class CynefenControlLockAuthenticationResponse {
    private String commandPayload;
    @SerializedName("status_message")
    private String statusMessage;

    public String getCommandPayload() {
        return commandPayload;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
