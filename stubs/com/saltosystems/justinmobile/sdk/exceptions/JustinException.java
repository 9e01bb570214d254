/*
 * Stand-in for the lock maker's JustIN mobile SDK and its BLE lock (not served by any registry here):
 * only the members that the app calls.
 */
package com.saltosystems.justinmobile.sdk.exceptions;

public class JustinException extends Exception {
    public JustinException(String message) {
        super(message);
    }
}
