package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.listener.FileListener;
import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * Adapts the reader to the {@link FileListener} callback interface.
 */
public class StateEventForwarder implements FileListener {
    /**
     * Callbacks are passed straight to this controller, on the caller's thread, with the error
     * object unchanged.
     */
    private SdkController reader;

    public StateEventForwarder(SdkController reader) {
        this.reader = reader;
    }

    /**
     * Entering and leaving a state map one to one onto the controller's notify calls.
     */
    @Override
    public void onStateEntered(SdkError2 error2) {
        this.reader.onAddFileRequestDone(error2);
    }

    @Override
    public void onStateLeft(SdkError2 error) {
        this.reader.onRemoveFileRequestDone(error);
    }
}
