package com.cynefen.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cynefen.sdk.CynefenSDK;

public class CynefenSDKUtils {
    public static boolean isNetworkAvailable() {
        // Requires CynefenSDK to hold a context already; getActiveNetworkInfo returns null when no
        // network is active, which reads as unavailable.
        ConnectivityManager connectivityManager = (ConnectivityManager) CynefenSDK.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network still connecting also counts as available, so a later request can still fail.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
