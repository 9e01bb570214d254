/*
 * Runs a biometric prompt through an injected biometrics service and reports one outcome to a
 * listener. The service, listener, signal and prompt texts live in static fields, so setBiometrics
 * and setParamsValues must run before the activity starts. onCreate builds prompt parameters from
 * those fields and starts authentication with an inner callback. That callback ignores
 * informational results and maps final ones to success or an error. On a service error it either
 * falls back to the device-credential screen or fails outright.
 */
package com.cynefen.sdk.localauthentication.ui.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.appcompat.app.AppCompatActivity;

import com.cynefen.sdk.localauthentication.CynefenLocalAuthenticationErrors;
import com.cynefen.sdk.localauthentication.biometrics.IBiometricsService;
import com.cynefen.sdk.localauthentication.interfaces.IOnAuthenticationListener;
import com.cynefen.sdk.localauthentication.utils.DeviceUtils;
import com.cynefen.sdk.model.CynefenError;

/**
 * Biometrics activity which manages the biometric authentication flow.
 */
public class BiometricsActivity extends AppCompatActivity {

    /**
     * Read in onCreate without a null check, so setBiometrics must come first.
     */
    private static IBiometricsService biometricsService;

    private static IOnAuthenticationListener listener;

    private static CancellationSignal cancellationSignal;

    private static String title;

    private static String description;

    private static String message;

    private static String negativeButtonText;

    /**
     * Passed as deviceCredentialsAllowed, letting the prompt offer the device PIN, pattern or
     * password.
     */
    private static boolean isFallBackEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            // Lock the screen in portrait orientation, except on API 26.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The static message field becomes the prompt's subtitle. The fields are read only here,
        // so setter calls after the activity starts do not change the prompt already shown.
        IBiometricsService.PromptParams promptParams = new IBiometricsService.PromptParams.Builder(this)
                .title(title)
                .deviceCredentialsAllowed(isFallBackEnabled)
                .negativeButtonText(negativeButtonText)
                .description(description)
                .subtitle(message)
                .build();

        //start biometrics authentication
        biometricsService.authenticate(promptParams, new CallbackBiometrics());
    }

    public static void setBiometrics(IBiometricsService biometricsService, IOnAuthenticationListener listener, CancellationSignal cancellationSignal) {
        BiometricsActivity.biometricsService = biometricsService;
        BiometricsActivity.listener = listener;
        BiometricsActivity.cancellationSignal = cancellationSignal;
    }

    public static void setParamsValues(String title, boolean isFallBackEnabled, String negativeButtonText, String description, String message) {
        BiometricsActivity.title = title;
        BiometricsActivity.isFallBackEnabled = isFallBackEnabled;
        BiometricsActivity.negativeButtonText = negativeButtonText;
        BiometricsActivity.description = description;
        BiometricsActivity.message = message;
    }

    private class CallbackBiometrics implements IBiometricsService.Callback {
        @Override
        public void onResult(IBiometricsService.Result result) {
            // Informational results are intermediate. Returning without finish keeps the prompt
            // open until a final result arrives.
            if (result.type() == IBiometricsService.Type.INFO) {
                return;
            }

            if (result.type() == IBiometricsService.Type.SUCCESS) {
                // A success that arrives after the signal was cancelled is reported as a timeout,
                // not as a success.
                if (!cancellationSignal.isCanceled()) {
                    listener.onSuccess();
                } else {
                    listener.onFailed(CynefenLocalAuthenticationErrors.getSdkLocalTimeout());
                }
            } else {
                // A user cancel maps to the SDK cancel error. Any other reason becomes a
                // CynefenError built from the reason's enum name with code -4000.
                if (result.reason().equals(IBiometricsService.Reason.USER_CANCELED)) {
                    listener.onFailed(CynefenLocalAuthenticationErrors.getSdkLocalAuthenticationCancel());
                } else {
                    listener.onFailed(new CynefenError(result.reason().name(),
                            -4000));
                }
            }
            // Reached for every non-informational result, so each final result closes the
            // activity.
            finish();
        }

        @Override
        public void onError(Exception e) {
            // On a secured device, the same listener and signal go to AuthenticationActivity, and
            // that activity reports the outcome. This one makes no listener call and just closes.
            if (DeviceUtils.isDeviceSecured(getApplicationContext())) {
                // fall back to the device credentials screen
                Intent authenticationActivity = new Intent(BiometricsActivity.this, AuthenticationActivity.class);
                AuthenticationActivity.setListener(listener, cancellationSignal);
                startActivity(authenticationActivity);
                finish();
            } else {
                // Without a secure lock screen there is no fallback, so the error fails with the
                // exception's message and code -4001.
                listener.onFailed(new CynefenError(e.getLocalizedMessage(), -4001));
                finish();
            }
        }
    }

    /**
     * Whatever result returns here, the activity just closes; listener reporting happens in the
     * callback or in AuthenticationActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
