package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core2.DetailedSdkException;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.service.LcMessageOutbox;
import com.telmerex.mobile.sdk.common.ResponseParseException;

import org.json.JSONArray;

/**
 * Adapts the controller to the {@link LcMessageOutbox} callback interface.
 */
public class LcMessageOutboxAdapter implements LcMessageOutbox {
    /**
     * Each outbox call maps to one controller call and adds no state.
     */
    private SdkController controller;

    public LcMessageOutboxAdapter(SdkController controller) {
        this.controller = controller;
    }

    /**
     * Only the error is kept when rethrowing; the original exception is not attached as cause,
     * unlike in the other adapters.
     */
    @Override
    public JSONArray getPendingLcMessages() throws ResponseParseException {
        try {
            // The array is passed on as the controller returns it, null included.
            return this.controller.getPendingLcMessages();
        } catch (DetailedSdkException e) {
            // The stack trace ends here, since the DetailedSdkException is not chained.
            throw new ResponseParseException(e.getError());
        }
    }
    /**
     * Forwards to clearSentLcMessages; a controller failure is rethrown as ResponseParseException.
     */
    @Override
    public void clearSentLcMessages() throws ResponseParseException {
        try {
            this.controller.clearSentLcMessages();
        } catch (DetailedSdkException e) {
            throw new ResponseParseException(e.getError());
        }
    }
    /**
     * Forwards to markLcMessagesSent; a controller failure is rethrown as ResponseParseException.
     */
    @Override
    public void markLcMessagesSent() throws ResponseParseException {
        try {
            this.controller.markLcMessagesSent();
        } catch (DetailedSdkException e) {
            // Only DetailedSdkException is converted; runtime exceptions from the controller pass
            // through.
            throw new ResponseParseException(e.getError());
        }
    }
}
