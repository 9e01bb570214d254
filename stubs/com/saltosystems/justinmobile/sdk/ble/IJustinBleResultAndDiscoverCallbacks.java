/*
 * Stand-in for the lock maker's JustIN mobile SDK and its BLE lock (not served by any registry here):
 * only the members that the app calls.
 */
package com.saltosystems.justinmobile.sdk.ble;

import com.saltosystems.justinmobile.sdk.exceptions.JustinException;
import com.saltosystems.justinmobile.sdk.model.JustinResult;

public interface IJustinBleResultAndDiscoverCallbacks {
    void onSuccess(JustinResult result);

    void onFailure(JustinException exception);

    void onDeviceFound();
}
