package com.cynefen.sdk.onair.model;

/**
 * The server's answer to a control lock's request for unlock credentials: the command for the
 * lock, handed to the BLE engine as JSON.
 */
public class CynefenControlLockAuthenticationResponse {
    /**
     * Stays null when the answer has no commandPayload field.
     */
    private String commandPayload;

    public String getCommandPayload() {
        return commandPayload;
    }
}
