package com.cynefen.sdk.localauthentication.interfaces;

import com.cynefen.sdk.model.CynefenError;

/**
 * The outcome of a local authentication prompt.
 */
public interface IOnAuthenticationListener {

    /**
     * Fires after the biometric prompt or device credential screen is passed.
     */
    void onSuccess();

    void onFailed(CynefenError error);
}
