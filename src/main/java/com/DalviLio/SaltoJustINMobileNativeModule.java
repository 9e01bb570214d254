/*
 * Unlocks a lock over Bluetooth on request from JavaScript by passing the SDK a key retriever and
 * a set of result callbacks. The promise settles inside those callbacks, not when startUnlocking
 * returns. When the SDK asks for a key, the retriever wraps the JavaScript access token in a
 * DigitalKey. Success resolves with a fixed string and failure rejects with the exception message.
 * Exceptions thrown synchronously by getInstance or startUnlocking reject with UNLOCK_ERROR, and
 * no state is kept between calls.
 */
package com.DalviLio;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.saltosystems.justinmobile.sdk.ble.IJustinBleDigitalKeyRetriever;
import com.saltosystems.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks;
import com.saltosystems.justinmobile.sdk.ble.JustinBle;
import com.saltosystems.justinmobile.sdk.common.DigitalKeyRetrieveParams;
import com.saltosystems.justinmobile.sdk.exceptions.JustinException;
import com.saltosystems.justinmobile.sdk.model.DigitalKey;
import com.saltosystems.justinmobile.sdk.model.JustinResult;

public class SaltoJustINMobileNativeModule extends ReactContextBaseJavaModule {

    private static final String TAG = "SaltoNative";

    public SaltoJustINMobileNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript looks the module up under this exact name.
        return "SaltoJustINMobileNativeModule";
    }

    @ReactMethod
    public void unlock(String accessToken, Promise promise) {
        try {
            JustinBle.getInstance(getReactApplicationContext()).startUnlocking(
                    new IJustinBleDigitalKeyRetriever() {
                        @Override
                        public DigitalKey retrieve(DigitalKeyRetrieveParams digitalKeyRetrieveParams) {
                            // The access token passed from JS is used directly as the digital key
                            return new DigitalKey(accessToken);
                        }
                    },
                    new IJustinBleResultAndDiscoverCallbacks() {
                        @Override
                        public void onSuccess(JustinResult result) {
                            Log.d(TAG, "Unlock success");
                            // The JustinResult is not passed to JavaScript; callers receive only
                            // the constant "SUCCESS".
                            promise.resolve("SUCCESS");
                        }

                        @Override
                        public void onFailure(JustinException exception) {
                            Log.e(TAG, "Unlock failed", exception);
                            // Only the message text crosses the bridge, under the code
                            // UNLOCK_FAILED, which lets JavaScript tell this apart from the
                            // synchronous UNLOCK_ERROR path.
                            promise.reject("UNLOCK_FAILED", exception.getMessage());
                        }

                        @Override
                        public void onDeviceFound() {
                            // This callback only logs and does not settle the promise.
                            Log.d(TAG, "Device found");
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "Unlock error", e);
            promise.reject("UNLOCK_ERROR", e.getMessage());
        }
    }
}
