/*
 * Stand-in for the lock maker's JustIN mobile SDK and its BLE lock (not served by any registry here):
 * only the members that the app calls.
 */
package com.saltosystems.justinmobile.sdk.ble;

import android.content.Context;

import com.saltosystems.justinmobile.sdk.common.DigitalKeyRetrieveParams;
import com.saltosystems.justinmobile.sdk.exceptions.JustinException;
import com.saltosystems.justinmobile.sdk.model.DigitalKey;
import com.saltosystems.justinmobile.sdk.model.JustinResult;

/**
 * The SDK and the one lock in range together: the lock asks for a key, and opens for any key that
 * holds data.
 */
public class JustinBle {
    private static JustinBle instance;

    private JustinBle() {
    }

    public static synchronized JustinBle getInstance(Context context) {
        if (instance == null) {
            instance = new JustinBle();
        }
        return instance;
    }

    public void startUnlocking(IJustinBleDigitalKeyRetriever retriever,
                               IJustinBleResultAndDiscoverCallbacks callbacks) {
        callbacks.onDeviceFound();
        DigitalKey key = retriever.retrieve(new DigitalKeyRetrieveParams());
        if (key == null || key.getData() == null || key.getData().isEmpty()) {
            callbacks.onFailure(new JustinException("The digital key is empty"));
            return;
        }
        callbacks.onSuccess(new JustinResult());
    }
}
