package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core2.DetailedSdkException;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.service.SeGateway;
import com.telmerex.mobile.sdk.common.ResponseParseException;

import org.json.JSONArray;

/**
 * Adapts the reader to the {@link SeGateway} callback interface.
 */
public class StatusAdapter implements SeGateway {
    /**
     * Each gateway call maps to one controller call and adds no state.
     */
    private SdkController reader;

    public StatusAdapter(SdkController reader) {
        this.reader = reader;
    }

    /**
     * Only the error is kept when rethrowing; the original exception is not attached as cause,
     * unlike in the other adapters.
     */
    @Override
    public JSONArray fetchStatus() throws ResponseParseException {
        try {
            return this.reader.getPendingLcMessages();
        } catch (DetailedSdkException e) {
            throw new ResponseParseException(e.getError());
        }
    }
    /**
     * Forwards to clearSentLcMessages; a controller failure is rethrown as ResponseParseException.
     */
    @Override
    public void resetSession() throws ResponseParseException {
        try {
            this.reader.clearSentLcMessages();
        } catch (DetailedSdkException e) {
            throw new ResponseParseException(e.getError());
        }
    }
    /**
     * Forwards to markLcMessagesSent; a controller failure is rethrown as ResponseParseException.
     */
    @Override
    public void disconnect() throws ResponseParseException {
        try {
            this.reader.markLcMessagesSent();
        } catch (DetailedSdkException e) {
            throw new ResponseParseException(e.getError());
        }
    }
}
