/*
 * Exposes the Cynefen SDK to JavaScript as promise-based methods. Setup returns the device id, and
 * the pass methods return passes fetched from the server or read from local storage. The unlock
 * methods drive an access point exchange. Three private helpers turn SDK callbacks into promise
 * outcomes: one reads stored passes before running a handler, one serialises a pass with Gson, and
 * one waits for a final communication state. Each call is wrapped in a try so that exceptions
 * thrown before the SDK takes the request reject with a code chosen for that method.
 */
package com.DalviLio.cynefen;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.DalviLio.BuildConfig;
import com.cynefen.sdk.CynefenErrors;
import com.cynefen.sdk.CynefenSDK;
import com.cynefen.sdk.access.CynefenSDKAccess;
import com.cynefen.sdk.interfaces.IOnCommunicateWithAccessPointListener;
import com.cynefen.sdk.model.CynefenConfiguration;
import com.cynefen.sdk.model.CynefenError;
import com.cynefen.sdk.model.CynefenResult;
import com.cynefen.sdk.onair.interfaces.IOnRedeemPassListener;
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSDKLocallyStoredPassesListener;
import com.cynefen.sdk.onair.model.CynefenOnairPass;
import com.cynefen.sdk.onair.repository.CynefenSDKOnair;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * React Native bridge to the Cynefen SDK. Each method settles its promise once; passes go to
 * JavaScript as JSON strings. Every method but init needs a successful init first.
 */
@ReactModule(name = CynefenSDKModule.NAME)
public class CynefenSDKModule extends ReactContextBaseJavaModule {
    /**
     * The name JavaScript finds the module by; the ReactModule annotation and getName both read
     * this constant, so the two stay in step.
     */
    public static final String NAME = "CynefenSDKModule";

    public CynefenSDKModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    @NonNull
    public String getName() {
        return NAME;
    }

    /**
     * Starts the SDK with its own pass storage; empty server URLs take the build's. Resolves the
     * device id.
     */
    @ReactMethod
    public void init(String clientId, String clientSecret, String authUrl, String apiUrl, Promise promise) {
        try {
            // TextUtils.isEmpty treats both null and "" as empty, so a JavaScript caller passing
            // either falls back to the BuildConfig URL; the two booleans and the trailing null are
            // fixed values.
            CynefenSDK.getInstance().init(getReactApplicationContext(), new CynefenConfiguration(clientId, clientSecret, true, false,
                    TextUtils.isEmpty(authUrl) ? BuildConfig.CYNEFEN_OATH_API_URL : authUrl,
                    TextUtils.isEmpty(apiUrl) ? BuildConfig.CYNEFEN_API_URL : apiUrl, null));
            // The device id is read only after init returns without throwing, so a failed init
            // rejects instead of resolving an id.
            promise.resolve(CynefenSDK.getInstance().getDeviceId());
        } catch (Exception e) {
            promise.reject("INIT_ERROR", e);
        }
    }

    @ReactMethod
    public void redeemPass(String passId, String passCode, Promise promise) {
        try {
            // The listener settles the promise later; this catch only covers exceptions thrown
            // before the SDK accepts the request.
            CynefenSDKOnair.getInstance().redeemPass(passId, passCode, passListener("REDEEM_PASS_ERROR", promise));
        } catch (Exception e) {
            promise.reject("REDEEM_PASS_ERROR", e);
        }
    }

    /**
     * Refreshes a stored pass from the server; resolves null when the server no longer knows it.
     */
    @ReactMethod
    public void refreshPass(String passId, Promise promise) {
        // Refresh works from local storage: the pass is looked up by id in the stored map, and the
        // server call takes its credential tokens rather than the id.
        storedPasses("REFRESH_PASS_ERROR", promise, passes -> {
            CynefenOnairPass pass = passes.get(passId);
            if (pass == null) {
                // An id missing from local storage rejects with the SDK's own not-found message
                // without any server call.
                promise.reject("REFRESH_PASS_ERROR", CynefenErrors.getSdkPassNotFoundInlocalStorage().getErrorMessage());
            } else {
                CynefenSDKOnair.getInstance().refreshPass(pass.getCynefenOnairPassCredentials().getTokens(), passListener("REFRESH_PASS_ERROR", promise));
            }
        });
    }

    /** Resolves the stored passes as a JSON array. */
    @ReactMethod
    public void getLocalPasses(Promise promise) {
        // The map is a LinkedHashMap, so Gson writes the passes in their stored order; an empty
        // store resolves "[]".
        storedPasses("GET_LOCAL_PASSES_ERROR", promise, passes -> promise.resolve(new Gson().toJson(passes.values())));
    }

    @ReactMethod
    public void unlockAccessPoint(String passId, String accessPointId, Promise promise) {
        try {
            // Result states stream into unlockListener, which decides when the promise settles.
            CynefenSDKAccess.getInstance().unlockAccessPoint(passId, accessPointId, null, unlockListener(promise));
        } catch (Exception e) {
            promise.reject("UNLOCK_ACCESS_POINT_ERROR", e);
        }
    }

    @ReactMethod
    public void unlockNearestBLEAccessPoint(Promise promise) {
        try {
            // Takes no ids from JavaScript; the outcome arrives through the same listener that
            // unlockAccessPoint uses.
            CynefenSDKAccess.getInstance().unlockNearestBLEAccessPoint(null, unlockListener(promise));
        } catch (Exception e) {
            promise.reject("UNLOCK_NEAREST_BLE_ACCESS_POINT_ERROR", e);
        }
    }

    /**
     * Lets the passes callback run code that throws checked exceptions; storedPasses turns any
     * such exception into a rejection.
     */
    private interface PassesHandler {
        void handle(LinkedHashMap<String, CynefenOnairPass> passes) throws Exception;
    }

    /**
     * Reads the stored passes asynchronously and hands them to the handler, which must settle the
     * promise on success. Every rejection path uses the same errorCode, so JavaScript sees one
     * code per method.
     */
    private void storedPasses(String errorCode, Promise promise, PassesHandler handler) {
        try {
            CynefenSDKOnair.getInstance().retrieveSDKLocallyStoredPasses(new IOnRetrieveSDKLocallyStoredPassesListener() {
                @Override
                public void onSuccess(LinkedHashMap<String, CynefenOnairPass> passes) {
                    try {
                        handler.handle(passes);
                    } catch (Exception e) {
                        // The handler runs inside the SDK's callback, outside the outer try, so
                        // without this catch an exception there would leave the promise unsettled.
                        promise.reject(errorCode, e);
                    }
                }

                @Override
                public void onFailed(CynefenError error) {
                    // Rejects with the message string only; unlike unlockListener, the SDK's
                    // numeric code is not passed on.
                    promise.reject(errorCode, error.getErrorMessage());
                }
            });
        } catch (Exception e) {
            promise.reject(errorCode, e);
        }
    }

    /**
     * Used by both redeem and refresh, which differ only in the error code given on failure.
     */
    private static IOnRedeemPassListener passListener(String errorCode, Promise promise) {
        return new IOnRedeemPassListener() {
            @Override
            public void onSuccess(CynefenOnairPass pass) {
                // A null pass resolves null rather than Gson's string "null", so JavaScript can
                // test for absence directly.
                promise.resolve(pass == null ? null : new Gson().toJson(pass));
            }

            @Override
            public void onFailed(CynefenError error) {
                promise.reject(errorCode, error.getErrorMessage());
            }
        };
    }

    /**
     * Resolves on SUCCESS and rejects with the SDK's error code on FAILED; a door to verify is
     * confirmed. Only the first end settles the promise.
     */
    private static IOnCommunicateWithAccessPointListener unlockListener(Promise promise) {
        // One flag per unlock call: compareAndSet lets only the first SUCCESS or FAILED settle the
        // promise, and any later final state is dropped.
        AtomicBoolean settled = new AtomicBoolean();
        return (CynefenResult result) -> {
            switch (result.getCommunicationState()) {
                case SHOULD_CONTINUE:
                    // Every such prompt is answered true here, with no input from JavaScript.
                    result.getShouldContinueListener().onShouldContinue(true);
                    break;
                case SUCCESS:
                    if (settled.compareAndSet(false, true)) {
                        promise.resolve(true);
                    }
                    break;
                case FAILED:
                    if (settled.compareAndSet(false, true)) {
                        CynefenError error = result.getError();
                        // The SDK's numeric error code becomes the promise's string code; for
                        // example, code 5 rejects with "5".
                        promise.reject(String.valueOf(error.getErrorCode()), error.getErrorMessage());
                    }
                    break;
                // Other states leave the promise pending until a final state arrives.
                default:
                    break;
            }
        };
    }
}
