/*
 * A process-wide singleton that decides how the user can prove their identity locally and starts
 * the prompt for it. getInstance builds the single instance from the context that
 * CynefenSDK.getInstance().init() stored, so the SDK must be initialised first. canAuthenticate
 * and authenticate choose between the same two routes, the biometric prompt or the device
 * credential screen, through the same hasBiometrics check. authenticate gives the listener and a
 * cancellation signal to the activity it starts, and keeps that signal so cancelAuthentication can
 * cancel the attempt in progress.
 */
package com.cynefen.sdk.localauthentication;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;

import androidx.biometric.BiometricManager;

import com.cynefen.sdk.CynefenSDK;
import com.cynefen.sdk.CynefenSDKInitializationException;
import com.cynefen.sdk.localauthentication.biometrics.BiometricsService;
import com.cynefen.sdk.localauthentication.enums.BiometricResult;
import com.cynefen.sdk.localauthentication.interfaces.ICynefenSDKLocalAuthentication;
import com.cynefen.sdk.localauthentication.interfaces.IOnAuthenticationListener;
import com.cynefen.sdk.localauthentication.interfaces.IOnCanAuthenticateListener;
import com.cynefen.sdk.localauthentication.ui.activity.AuthenticationActivity;
import com.cynefen.sdk.localauthentication.ui.activity.BiometricsActivity;
import com.cynefen.sdk.localauthentication.utils.DeviceUtils;

/**
 * Local authentication of the user before a two-factor unlock: the biometric prompt when the
 * device has biometrics (falling back to the device credential when one is set), else the
 * device credential screen.
 */
public class CynefenSDKLocalAuthentication implements ICynefenSDKLocalAuthentication {

    /**
     * LOCK guards only the creation of the instance; because instance is volatile, the
     * double-checked lock in getInstance hands other threads a fully constructed object.
     */
    private static final Object LOCK = new Object();
    private static volatile CynefenSDKLocalAuthentication instance;

    /**
     * This starts as the SDK's context and is replaced by the application context in init. Both
     * the biometric checks and startActivity use it.
     */
    private Context context;
    /**
     * This holds the signal of the latest authenticate call. A second call replaces it, so
     * cancelAuthentication then cancels only the newer attempt.
     */
    private CancellationSignal cancellationSignal;

    private CynefenSDKLocalAuthentication(Context context) {
        this.context = context;
    }

    /**
     * Throws until CynefenSDK.getInstance().init() has set a context.
     */
    public static CynefenSDKLocalAuthentication getInstance() throws CynefenSDKInitializationException {
        // The context is checked on every call, before the instance, so getInstance throws
        // whenever the SDK has no context, even after the instance exists.
        Context context = CynefenSDK.getInstance().getContext();
        if (context == null) {
            throw new CynefenSDKInitializationException("CynefenSDK was not initialized. Please call CynefenSDK.getInstance().init()");
        }
        // Once created, the instance keeps its first context; later getInstance calls do not pass
        // it a new one.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new CynefenSDKLocalAuthentication(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void init(Context context, String keyStoreAlias, String userName, String serialNumber, String ringId) {
        // Keeping the application context rather than the given one stops the singleton from
        // holding on to an activity.
        this.context = context.getApplicationContext();
    }

    private boolean hasBiometrics() {
        // BIOMETRIC_WEAK accepts any enrolled biometric class. Any other answer, such as no
        // hardware or nothing enrolled, counts as no biometrics here.
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    @Override
    public void canAuthenticate(IOnCanAuthenticateListener listener) {
        if (hasBiometrics()) {
            // The fingerprint hardware feature decides the label. A device with a fingerprint
            // sensor reports FINGERPRINT even if its user enrolled a face, and any other biometric
            // is reported as FACE_ID.
            listener.onSuccess(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) ? BiometricResult.FINGERPRINT : BiometricResult.FACE_ID);
        } else if (DeviceUtils.isDeviceSecured(context)) {
            // When there are no usable biometrics, a PIN, pattern or password still allows
            // authentication. With neither, the -4000 error is reported.
            listener.onSuccess(BiometricResult.DEVICE_CREDENTIALS);
        } else {
            listener.onFailed(CynefenLocalAuthenticationErrors.getSdkLocalAuthenticationFailure());
        }
    }

    /**
     * Starts the prompt's activity; the listener hears its outcome. Without a signal the
     * authentication cannot be cancelled by the caller.
     */
    @Override
    public void authenticate(CancellationSignal cancellationSignal, IOnAuthenticationListener listener) {
        // A null signal is replaced by a fresh one, which is then stored, so cancelAuthentication
        // still acts on this attempt.
        this.cancellationSignal = cancellationSignal != null ? cancellationSignal : new CancellationSignal();
        Intent intent;
        if (hasBiometrics()) {
            // The service, listener and signal reach the activity through static setters rather
            // than the intent. They must be set before startActivity, and a later call overwrites
            // them.
            BiometricsActivity.setBiometrics(new BiometricsService(), listener, this.cancellationSignal);
            // Device credentials are allowed only on a secured device. BiometricsService then
            // drops the negative button, so "Cancel" shows only when the device is not secured.
            BiometricsActivity.setParamsValues("Verify it is you", DeviceUtils.isDeviceSecured(context), "Cancel",
                    "Authentication is needed to open this door", null);
            intent = new Intent(context, BiometricsActivity.class);
        } else {
            AuthenticationActivity.setListener(listener, this.cancellationSignal);
            intent = new Intent(context, AuthenticationActivity.class);
        }
        // The context is not an activity, and Android refuses to start an activity from such a
        // context unless FLAG_ACTIVITY_NEW_TASK is set.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * A success that arrives afterwards is reported as a timeout.
     */
    @Override
    public void cancelAuthentication() {
        // Before any authenticate call there is no signal, and the call does nothing.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
    }
}
