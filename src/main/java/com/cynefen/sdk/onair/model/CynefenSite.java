/*
 * Holds one site: an id, a name, an address, a list of access points, a time zone string, a
 * geolocation, a pre-screening string and two flags. All of these are plain mutable fields with
 * getters and setters and no checks. The object fields and the list stay null until they are set.
 */
package com.cynefen.sdk.onair.model;

import java.util.ArrayList;

public class CynefenSite {
    // Integer id of site
    private int id;
    // String name of site
    private String siteName;
    // Address information of site
    private CynefenAddress address;
    // ArrayList of access points
    private ArrayList<CynefenAccessPoint> accessPoints;
    // String object containing timezone information
    private String timeZone;
    private CynefenGeolocation geolocation;

    /**
     * Primitive boolean, so this reads false until it is set.
     */
    private boolean deviceRequiresUpdate;

    /**
     * Kept as free text and never parsed here.
     */
    private String preScreening;

    /**
     * The explicit false equals the default value of a boolean field, so a site reads as having no
     * trusted network until setHasTrustedNetwork(true) is called.
     */
    private boolean hasTrustedNetwork = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public CynefenAddress getAddress() {
        return address;
    }

    public void setAddress(CynefenAddress address) {
        this.address = address;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Returns the stored list itself, not a copy, or null if setAccessPoints was never called;
     * changes made to the returned list alter this site's list.
     */
    public ArrayList<CynefenAccessPoint> getAccessPoints() {
        return accessPoints;
    }

    public void setAccessPoints(ArrayList<CynefenAccessPoint> accessPoints) {
        this.accessPoints = accessPoints;
    }

    public CynefenGeolocation getGeolocation() {
        return geolocation;
    }

    public void setGeolocation(CynefenGeolocation geolocation) {
        this.geolocation = geolocation;
    }

    public boolean isDeviceRequiresUpdate() {
        return deviceRequiresUpdate;
    }

    public void setDeviceRequiresUpdate(boolean deviceRequiresUpdate) {
        this.deviceRequiresUpdate = deviceRequiresUpdate;
    }

    public String getPreScreening() {
        return preScreening;
    }

    public void setPreScreening(String preScreening) {
        this.preScreening = preScreening;
    }

    public boolean isHasTrustedNetwork() {
        return hasTrustedNetwork;
    }

    public void setHasTrustedNetwork(boolean hasTrustedNetwork) {
        this.hasTrustedNetwork = hasTrustedNetwork;
    }
}
