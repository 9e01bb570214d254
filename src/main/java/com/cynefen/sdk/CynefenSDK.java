/*
 * Process-wide singleton that holds the SDK configuration and application context and hands out a
 * persistent device identifier. getInstance creates it lazily. getCynefenConfiguration and
 * getContext return null until init succeeds, and init is also where the shared preferences store
 * is built. getDeviceId reads its identifier from that store.
 */
package com.cynefen.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.cynefen.sdk.interfaces.ICynefenSDK;
import com.cynefen.sdk.model.CynefenConfiguration;

import java.util.UUID;

public class CynefenSDK implements ICynefenSDK {

    private static final Object LOCK = new Object();
    private static Context sContext;
    /**
     * Volatile so the double-checked test in getInstance never sees a partly constructed object
     * from another thread.
     */
    private static volatile CynefenSDK instance;
    private CynefenConfiguration cynefenConfiguration;

    public CynefenConfiguration getCynefenConfiguration() {
        return cynefenConfiguration;
    }

    public Context getContext() {
        return sContext;
    }

    private CynefenSDK() {}

    public static CynefenSDK getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new CynefenSDK();
                }
            }
        }
        return instance;
    }

    @Override
    public void init(final Context context, final CynefenConfiguration cynefenConfiguration) throws CynefenSDKInitializationException {
        // Validation comes before any assignment, so a thrown exception leaves earlier
        // configuration and context unchanged.
        if (context == null) throw new CynefenSDKInitializationException("CynefenSDK init failed. Missing application context");
        if (cynefenConfiguration == null)
            throw new CynefenSDKInitializationException("CynefenSDK init failed. SDK not configured");
        if (cynefenConfiguration.getClientId() == null || cynefenConfiguration.getClientId().isEmpty())
            throw new CynefenSDKInitializationException("CynefenSDK init failed. Missing Cynefen clientId");
        if (cynefenConfiguration.getClientSecret() == null || cynefenConfiguration.getClientSecret().isEmpty())
            throw new CynefenSDKInitializationException("CynefenSDK init failed. Missing Cynefen clientSecret");

        this.cynefenConfiguration = cynefenConfiguration;
        // Keeping the application context rather than the one passed in avoids holding on to a
        // shorter-lived component such as an Activity.
        sContext = context.getApplicationContext();
        new CynefenSharedPreferences.Builder()
                .setContext(context)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(context.getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
    }

    @Override
    public String getDeviceId() {
        String id = CynefenSharedPreferences.getString(Constants.KEY_DEVICE_ID, "");
        if (TextUtils.isEmpty(id)) {
            // A 36-character UUID minus its four hyphens leaves a 32-character hex string. An
            // empty stored value is treated like a missing one and replaced.
            id = UUID.randomUUID().toString().replaceAll("-", "");
            CynefenSharedPreferences.putString(Constants.KEY_DEVICE_ID, id);
        }
        return id;
    }

    @Override
    public String getVersion() {
        return "v1.16.0";
    }

}
