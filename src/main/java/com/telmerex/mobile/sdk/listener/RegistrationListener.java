package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.common.ResponseParseException;
import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * Outcomes of CoreClient's registration and device calls. An empty SdkError2 means success.
 */
public interface RegistrationListener {

    /**
     * Registered: the device id the backend gave.
     */
    void onRegisterDone(SdkError2 error, String deviceId) throws ResponseParseException;

    /**
     * Registration initiated: the new mobile app instance id.
     */
    void onRegistrationInitialized(SdkError2 error, String mobileAppInstanceId);

    /**
     * Register failed.
     */
    void onRegisterFailed(SdkError2 error);

    /**
     * Unregister done or failed.
     */
    void onUnregisterDone(SdkError2 error);

    /**
     * Registration initiation failed.
     */
    void onRegistrationInitFailed(SdkError2 error);

    /**
     * Device info update done or failed.
     */
    void onDeviceInfoSent(SdkError2 error);
}
