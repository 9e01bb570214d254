/*
 * Shows the androidx BiometricPrompt for a PromptParams and turns its callbacks into
 * IBiometricsService results. authenticate builds the PromptInfo, attaches the prompt to
 * params.activity and starts it. Each framework callback becomes a Result whose Type and Reason
 * come from the reason mapping. Any runtime failure while building or showing the prompt goes to
 * onError instead of onResult.
 */
package com.cynefen.sdk.localauthentication.biometrics;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

/**
 * The biometric prompt of androidx.biometric.
 */
public class BiometricsService implements IBiometricsService {

    @Override
    public void authenticate(PromptParams params, Callback callback) {
        try {
            BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(params.title)
                    .setSubtitle(params.subtitle)
                    .setDescription(params.description);
            // With device credentials allowed the prompt offers them instead of a negative button.
            if (params.deviceCredentialsAllowed) {
                info.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else {
                info.setNegativeButtonText(params.negativeButtonText);
            }
            // Callbacks run on the activity's main executor, so the Callback is called on the UI
            // thread.
            new BiometricPrompt(params.activity, ContextCompat.getMainExecutor(params.activity), new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                    callback.onResult(new Result(Type.SUCCESS, Reason.NONE));
                }

                @Override
                public void onAuthenticationFailed() {
                    // This fires for each attempt that is not recognised while the prompt stays
                    // open, so one authenticate call can send several INFO results before a final
                    // SUCCESS or ERROR.
                    callback.onResult(new Result(Type.INFO, Reason.NOT_RECOGNIZED));
                }

                @Override
                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                    // errString is dropped; only the mapped Reason reaches the callback.
                    callback.onResult(new Result(Type.ERROR, reason(errorCode)));
                }
            }).authenticate(info.build());
        } catch (RuntimeException e) {
            // PromptInfo.build() throws IllegalArgumentException when the title is empty, or when
            // the negative text is empty and device credentials are not allowed. Both cases end
            // here.
            callback.onError(e);
        }
    }

    private static Reason reason(int errorCode) {
        // For example, pressing Cancel (ERROR_NEGATIVE_BUTTON) and a system cancel
        // (ERROR_CANCELED) both map to USER_CANCELED. A temporary or permanent lockout both map to
        // LOCKOUT. Any other code, such as ERROR_NO_BIOMETRICS, maps to OTHER.
        switch (errorCode) {
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
            case BiometricPrompt.ERROR_CANCELED:
                return Reason.USER_CANCELED;
            case BiometricPrompt.ERROR_TIMEOUT:
                return Reason.TIMEOUT;
            case BiometricPrompt.ERROR_LOCKOUT:
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                return Reason.LOCKOUT;
            default:
                return Reason.OTHER;
        }
    }
}
