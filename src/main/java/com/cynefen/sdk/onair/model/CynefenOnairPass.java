package com.cynefen.sdk.onair.model;

import java.util.ArrayList;

/**
 * A pass as the On-Air server returns it: its sites with their access points, and the BLE
 * credential and time frame used with BLE readers. The SDK attaches the credentials it redeemed
 * the pass with.
 */
public class CynefenOnairPass {
    private String passId;
    private String bleCredential;
    /**
     * Zero when the server omits it.
     */
    private int bleAuthTimeFrame;
    private ArrayList<CynefenSite> sites;
    /**
     * Not part of the server answer; RedeemPassCallback fills it before storing the pass or
     * handing it to the listener.
     */
    private CynefenOnairPassCredentials cynefenOnairPassCredentials;

    public String getPassId() {
        return passId;
    }

    public String getBleCredential() {
        return bleCredential;
    }

    public int getBleAuthTimeFrame() {
        return bleAuthTimeFrame;
    }

    public ArrayList<CynefenSite> getSites() {
        return sites;
    }

    public CynefenOnairPassCredentials getCynefenOnairPassCredentials() {
        return cynefenOnairPassCredentials;
    }

    public void setCynefenOnairPassCredentials(CynefenOnairPassCredentials cynefenOnairPassCredentials) {
        this.cynefenOnairPassCredentials = cynefenOnairPassCredentials;
    }
}
