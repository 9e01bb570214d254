package com.cynefen.sdk.localauthentication.interfaces;

import com.cynefen.sdk.localauthentication.enums.BiometricResult;
import com.cynefen.sdk.model.CynefenError;

/**
 * Whether the user can be authenticated locally, and by what.
 */
public interface IOnCanAuthenticateListener {

    /**
     * The result is FINGERPRINT, FACE_ID or DEVICE_CREDENTIALS; non-fingerprint biometrics report
     * FACE_ID.
     */
    void onSuccess(BiometricResult result);

    void onFailed(CynefenError error);
}
