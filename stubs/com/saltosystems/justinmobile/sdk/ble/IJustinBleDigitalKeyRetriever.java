/*
 * Stand-in for the lock maker's JustIN mobile SDK and its BLE lock (not served by any registry here):
 * only the members that the app calls.
 */
package com.saltosystems.justinmobile.sdk.ble;

import com.saltosystems.justinmobile.sdk.common.DigitalKeyRetrieveParams;
import com.saltosystems.justinmobile.sdk.model.DigitalKey;

/** Hands the SDK the digital key for the lock it has found. */
public interface IJustinBleDigitalKeyRetriever {
    DigitalKey retrieve(DigitalKeyRetrieveParams digitalKeyRetrieveParams);
}
