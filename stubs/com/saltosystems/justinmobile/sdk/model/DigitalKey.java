/*
 * Stand-in for the lock maker's JustIN mobile SDK and its BLE lock (not served by any registry here):
 * only the members that the app calls.
 */
package com.saltosystems.justinmobile.sdk.model;

/** A digital key, as the lock's backend hands it out. */
public class DigitalKey {
    private final String data;

    public DigitalKey(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
