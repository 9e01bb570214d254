package com.cynefen.sdk.onair.model;

/**
 * The position of a site in degrees.
 */
public class CynefenGeolocation {
    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
