/*
 * Each factory builds a new CynefenError with a fixed message and code, so an error can be
 * compared to one of these by equality.
 */
package com.cynefen.sdk.localauthentication;

import com.cynefen.sdk.model.CynefenError;

/**
 * Errors of local authentication, codes from -4000 down; -4001 carries a biometric error's own
 * message.
 */
public class CynefenLocalAuthenticationErrors {

    /**
     * The -4000 code is also what canAuthenticate reports when the device has neither usable
     * biometrics nor a secured lock screen.
     */
    public static CynefenError getSdkLocalAuthenticationFailure() {
        return new CynefenError("Local authentication failed", -4000);
    }

    public static CynefenError getSdkLocalTimeout() {
        return new CynefenError("Local authentication timed out", -4002);
    }

    public static CynefenError getSdkLocalAuthenticationCancel() {
        return new CynefenError("Local authentication was cancelled", -4006);
    }

    public static CynefenError getSdkLocalIntentNull() {
        return new CynefenError("No device credential is set up", -4007);
    }
}
