package com.telmerex.mobile.sdk.model;

import android.os.Build;

/**
 * The platform the SDK runs on.
 */
public final class Environment {

    /**
     * True on a platform older than Android 5, which lacks the LE scanner and advertiser.
     */
    public static boolean isPreLollipop() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
}
