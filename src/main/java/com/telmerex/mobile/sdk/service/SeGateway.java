package com.telmerex.mobile.sdk.service;

import com.telmerex.mobile.sdk.common.ResponseParseException;

import org.json.JSONArray;

/**
 * The LC messages a sync sends to the backend.
 */
public interface SeGateway {

    /**
     * Drops the messages the backend took; the others wait again.
     */
    void resetSession() throws ResponseParseException;

    /**
     * The waiting messages, handed to the next request.
     */
    JSONArray fetchStatus() throws ResponseParseException;

    /**
     * The backend answered the request that carried them.
     */
    void disconnect() throws ResponseParseException;
}
