package com.telmerex.mobile.sdk.service;

import com.telmerex.mobile.sdk.common.ResponseParseException;

import org.json.JSONArray;

/**
 * The LC messages a sync sends to the backend.
 */
public interface LcMessageOutbox {

    /**
     * Drops the messages the backend took; the others wait again.
     */
    void clearSentLcMessages() throws ResponseParseException;

    /**
     * The waiting messages, handed to the next request.
     */
    JSONArray getPendingLcMessages() throws ResponseParseException;

    /**
     * The backend answered the request that carried them.
     */
    void markLcMessagesSent() throws ResponseParseException;
}
