package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core2.DetailedSdkException;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.listener.DataListener;
import com.telmerex.mobile.sdk.common.ResponseParseException;
import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * Adapts the reader to the {@link DataListener} callback interface.
 */
public class DataCallbackAdapter implements DataListener {
    /**
     * Each listener callback maps to exactly one controller task call.
     */
    private SdkController reader;

    public DataCallbackAdapter(SdkController reader) {
        this.reader = reader;
    }

    /**
     * Only this callback can fail; its controller error is wrapped with the cause kept.
     */
    @Override
    public void sendData(SdkError2 error, String s)
            throws ResponseParseException {
        try {
            this.reader.onRegisterDone(error, s);
        } catch (DetailedSdkException e) {
            throw new ResponseParseException(e.getError(), e);
        }
    }

    /**
     * The remaining callbacks forward without any error handling, so anything the controller
     * throws reaches the caller unchanged.
     */
    @Override
    public void storeData(SdkError2 trackingRequest, String trackingResponse) {
        this.reader.onRegistrationInitialized(trackingRequest, trackingResponse);
    }

    @Override
    public void onFailure(SdkError2 error) {
        this.reader.onRegisterFailed(error);
    }

    @Override
    public void onSuccess(SdkError2 error) {
        this.reader.onUnregisterDone(error);
    }

    @Override
    public void onPending(SdkError2 sdkError2) {
        this.reader.onRegistrationInitFailed(sdkError2);
    }

    @Override
    public void onProgress(SdkError2 error) {
        this.reader.onDeviceInfoSent(error);
    }
}
