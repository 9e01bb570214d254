/*
 * Stand-in for the lock maker's JustIN mobile SDK and its BLE lock (not served by any registry here):
 * only the members that the app calls.
 */
package com.saltosystems.justinmobile.sdk.common;

/** What the SDK knows of the lock when it asks for a key. */
public class DigitalKeyRetrieveParams {
}
