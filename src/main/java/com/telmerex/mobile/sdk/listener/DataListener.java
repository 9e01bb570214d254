package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.common.ResponseParseException;
import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * Outcomes of CoreClient's registration and device calls. An empty SdkError2 means success.
 */
public interface DataListener {

    /**
     * Registered: the device id the backend gave.
     */
    void sendData(SdkError2 error, String deviceId) throws ResponseParseException;

    /**
     * Registration initiated: the new mobile app instance id.
     */
    void storeData(SdkError2 error, String mobileAppInstanceId);

    /**
     * Register failed.
     */
    void onFailure(SdkError2 error);

    /**
     * Unregister done or failed.
     */
    void onSuccess(SdkError2 error);

    /**
     * Registration initiation failed.
     */
    void onPending(SdkError2 error);

    /**
     * Device info update done or failed.
     */
    void onProgress(SdkError2 error);
}
