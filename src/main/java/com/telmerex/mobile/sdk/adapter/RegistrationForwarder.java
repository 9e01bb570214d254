/*
 * Relays registration callbacks to the SDK controller one to one, passing each OperationResult and
 * identifier through untouched. Only onRegisterDone catches a DetailedSdkException, rethrowing it
 * as a ResponseParseException with the same error and cause. The other callbacks have no catch and
 * declare no checked exception, so anything the controller throws from them propagates as is.
 */
package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core2.DetailedSdkException;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.listener.RegistrationListener;
import com.telmerex.mobile.sdk.common.ResponseParseException;
import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * Adapts the controller to the {@link RegistrationListener} callback interface.
 */
public class RegistrationForwarder implements RegistrationListener {
    /**
     * Each listener callback maps to exactly one controller call.
     */
    private SdkController controller;

    public RegistrationForwarder(SdkController controller) {
        this.controller = controller;
    }

    @Override
    public void onRegisterDone(OperationResult error, String deviceId)
            throws ResponseParseException {
        try {
            this.controller.onRegisterDone(error, deviceId);
        } catch (DetailedSdkException e) {
            throw new ResponseParseException(e.getError(), e);
        }
    }

    @Override
    public void onRegistrationInitialized(OperationResult error, String mobileAppInstanceId) {
        // The instance id is handed to the controller as received, whether or not error signals a
        // failure; neither value is checked here.
        this.controller.onRegistrationInitialized(error, mobileAppInstanceId);
    }

    @Override
    public void onRegisterFailed(OperationResult error) {
        this.controller.onRegisterFailed(error);
    }

    @Override
    public void onUnregisterDone(OperationResult error) {
        this.controller.onUnregisterDone(error);
    }

    @Override
    public void onRegistrationInitFailed(OperationResult error) {
        this.controller.onRegistrationInitFailed(error);
    }

    @Override
    public void onDeviceInfoSent(OperationResult error) {
        this.controller.onDeviceInfoSent(error);
    }
}
