package com.cynefen.sdk.localauthentication.interfaces;

import android.content.Context;
import android.os.CancellationSignal;

/**
 * Exposes features which make it possible to implement Local Biometrics feature.
 */
public interface ICynefenSDKLocalAuthentication {

    /**
     * Initialize SDK
     *
     * @param context       activity or application context
     * @param keyStoreAlias any alias to distinguish from other keypairs
     * @param userName      some meaningful username
     * @param serialNumber  cynefen controller serial number the biometrics with link with
     * @param ringId        device ring ID
     */
    void init(Context context, String keyStoreAlias, String userName, String serialNumber, String ringId);

    /**
     * This method is simulated to canAuthenticate method from BiometricManager
     *
     * @param listener callback {@link IOnCanAuthenticateListener}
     */
    void canAuthenticate(IOnCanAuthenticateListener listener);

    /**
     * Authenticate method represent prompt for biometrics authentication
     *
     * @param cancellationSignal {@link CancellationSignal}
     * @param listener           callback {@link IOnAuthenticationListener}
     */
    void authenticate(CancellationSignal cancellationSignal, IOnAuthenticationListener listener);

    /**
     *  cancelAuthentication method represent action for canceling biometric authentication
     */
    void cancelAuthentication();

}
