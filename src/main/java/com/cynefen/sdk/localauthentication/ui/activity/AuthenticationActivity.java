/*
 * Turns the system PIN, pattern or password confirmation screen into one callback on a listener
 * kept in static fields. setListener must run before the activity starts. onCreate launches the
 * keyguard confirmation intent. onActivityResult maps its outcome to success or an error, then the
 * activity finishes.
 */
package com.cynefen.sdk.localauthentication.ui.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.appcompat.app.AppCompatActivity;

import com.cynefen.sdk.localauthentication.CynefenLocalAuthenticationErrors;
import com.cynefen.sdk.localauthentication.interfaces.IOnAuthenticationListener;

/**
 * Authentication activity which confirms the user with the device credentials (PIN, pattern or password).
 */
public class AuthenticationActivity extends AppCompatActivity {

    /**
     * Tags the confirmation request so that onActivityResult can recognize its result.
     */
    private static final int REQUEST_AUTH_PIN_PATTERN = 101;

    /**
     * Static, so that a value set before the activity exists reaches the new instance. The last
     * call to setListener wins for every instance.
     */
    private static IOnAuthenticationListener listener;

    private static CancellationSignal signal;

    public static void setListener(IOnAuthenticationListener listener, CancellationSignal signal) {
        AuthenticationActivity.listener = listener;
        AuthenticationActivity.signal = signal;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Stays null when the KeyguardManager service is unavailable.
        Intent authIntent = null;
        if (keyguardManager != null) {
            authIntent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
        }
        // createConfirmDeviceCredentialIntent returns null when no secure lock screen is set. In
        // that case the listener gets the intent-null error and the activity closes at once.
        if (authIntent != null) {
            startActivityForResult(authIntent, REQUEST_AUTH_PIN_PATTERN);
        } else {
            listener.onFailed(CynefenLocalAuthenticationErrors.getSdkLocalIntentNull());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_AUTH_PIN_PATTERN && resultCode == Activity.RESULT_OK) {
            // If the signal was cancelled while the user was confirming, a correct credential is
            // still reported as a timeout.
            if (!signal.isCanceled()) {
                listener.onSuccess();
            } else {
                listener.onFailed(CynefenLocalAuthenticationErrors.getSdkLocalTimeout());
            }
        } else if (requestCode == REQUEST_AUTH_PIN_PATTERN && resultCode == Activity.RESULT_CANCELED) {
            listener.onFailed(CynefenLocalAuthenticationErrors.getSdkLocalAuthenticationCancel());
        } else {
            // Any other request or result code counts as a generic authentication failure.
            listener.onFailed(CynefenLocalAuthenticationErrors.getSdkLocalAuthenticationFailure());
        }
        // Every result path closes the activity after exactly one listener call.
        finish();
    }
}
