package com.cynefen.sdk.onair.model;

import java.util.List;

/**
 * The encrypted configuration the server issues for a control lock: the main command payload and
 * any further ones.
 */
public class CynefenControlLockConfigResponse {
    private String commandPayload;
    /**
     * Stays null, not empty, when the answer omits it; the main payload is kept apart in
     * commandPayload.
     */
    private List<String> additionalCommandPayloads;

    public String getCommandPayload() {
        return commandPayload;
    }

    public List<String> getAdditionalCommandPayloads() {
        return additionalCommandPayloads;
    }
}
