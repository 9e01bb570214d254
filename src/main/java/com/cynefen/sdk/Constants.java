package com.cynefen.sdk;

/**
 * These values are keys for persisted data, such as KEY_DEVICE_ID in CynefenSharedPreferences.
 * Changing one orphans data saved under the old key.
 */
public class Constants {

    public static final String KEY_LAST_UNLOCK_REQUEST = "KEY_LAST_UNLOCK_REQUEST";
    public static final String KEY_PASSES = "KEY_PASSES";
    public static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";
    public static final String MONITORED_REGIONS_KEY = "MONITORED_REGIONS_KEY";

    public static final String SMART_HOME_AUTH_TOKEN = "SMART_HOME_AUTH_TOKEN";
    public static final String SMART_HOME_REFRESH_TOKEN = "SMART_HOME_REFRESH_TOKEN";
    public static final String SMART_HOME_FIREBASE_TOKEN = "SMART_HOME_FIREBASE_TOKEN";
    public static final String SMART_HOME_TOKEN_EXPIRATION = "SMART_HOME_TOKEN_EXPIRATION";
}
