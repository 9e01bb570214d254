package com.cynefen.sdk.ble.utils;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

public class LocationUtils {

    /**
     * Whether location services are on; BLE scans before Android 12 need them.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A device without a location service counts as disabled instead of throwing.
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }
}
