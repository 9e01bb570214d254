package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.common.ResponseParseException;
import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * Outcomes of CoreClient's registration and device calls. An empty OperationResult means success.
 */
public interface RegistrationListener {

    /**
     * Registered: the device id the backend gave.
     */
    void onRegisterDone(OperationResult error, String deviceId) throws ResponseParseException;

    /**
     * Registration initiated: the new mobile app instance id.
     */
    void onRegistrationInitialized(OperationResult error, String mobileAppInstanceId);

    /**
     * Register failed.
     */
    void onRegisterFailed(OperationResult error);

    /**
     * Unregister done or failed.
     */
    void onUnregisterDone(OperationResult error);

    /**
     * Registration initiation failed.
     */
    void onRegistrationInitFailed(OperationResult error);

    /**
     * Device info update done or failed.
     */
    void onDeviceInfoSent(OperationResult error);
}
