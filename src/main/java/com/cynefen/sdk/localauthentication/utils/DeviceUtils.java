package com.cynefen.sdk.localauthentication.utils;

import android.app.KeyguardManager;
import android.content.Context;

public class DeviceUtils {

    /**
     * Whether a PIN, pattern or password protects the device.
     */
    public static boolean isDeviceSecured(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as unsecured, and so does a swipe lock alone.
        return keyguardManager != null && keyguardManager.isDeviceSecure();
    }
}
