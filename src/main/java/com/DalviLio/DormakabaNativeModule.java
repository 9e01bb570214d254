/*
 * Exposes an access-control SDK to React Native JavaScript as promise-returning methods that share
 * one manager held in mManager. JavaScript is expected to call initSdk first, then onRegister with
 * a push token and user name, then onCompleteRegister with the returned code or notification, then
 * onSyncWithBackend, and only then list and activate files. If a method runs before a successful
 * initSdk, the null manager throws a NullPointerException inside its try block and the promise is
 * rejected under that method's catch-all code. Files cross the bridge as uppercase hex strings of
 * their id bytes, so the FileId strings returned by getAllNeonFiles are the values
 * onActivateNeonFile compares against.
 */
package com.DalviLio;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManagerFactory;
import com.telmerex.mobile.sdk.api.exception.SdkException;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.PushType;
import com.telmerex.mobile.sdk.api.types.RfInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * React Native bridge to the TELMEREX mobile SDK. Each method settles its promise exactly once, and
 * every method except initSdk relies on mManager having been set by a successful initSdk call.
 */
@ReactModule(name = DormakabaNativeModule.NAME)
public class DormakabaNativeModule extends ReactContextBaseJavaModule {
    public static final String NAME = "DormakabaNativeModule";
    /**
     * Null until initSdk assigns it; every other bridge method dereferences it without a null
     * check.
     */
    private TelmerexMobileSdkManager mManager;

    public DormakabaNativeModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    @NonNull
    public String getName() {
        return NAME;
    }

    // ⬅️ Init SDK
    @ReactMethod
    public void initSdk(int sdkConfigId, String deviceClientId, String deviceClientSecret, String staticInitKey, Promise promise) {
        try {
            mManager = TelmerexMobileSdkManagerFactory.getInstance(getReactApplicationContext());
            // Because of this guard, a repeated initSdk call on a manager that is already started
            // resolves true and does not pass the new config id or credentials to start.
            if (!mManager.isStarted()) {
                mManager.start(sdkConfigId, deviceClientId, deviceClientSecret, staticInitKey);
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("INIT_SDK_ERROR", e);
        }
    }

    // ⬅️ Step 1: Register with FCM token
    @ReactMethod
    public void onRegister(String fcmToken, String userName, Promise promise) {
        try {
            // The confirmation method is fixed to NONE, and the FCM token is passed with
            // PushType.GCM.
            mManager.initiateRegistrationWithBackend(
                    userName,
                    LcConfirmationMethod.NONE,
                    fcmToken,
                    PushType.GCM
            );
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("REGISTER_ERROR", e);
        }
    }

    // ⬅️ Step 2: Complete Registration with code or notification
    @ReactMethod
    public void onCompleteRegister(String registrationDataOrNotification, Promise promise) {
        try {
            // The string is passed through unchanged, whether it holds the registration code or
            // the notification payload.
            mManager.registerWithBackend(registrationDataOrNotification);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("COMPLETE_REGISTER_ERROR", e);
        }
    }

    // ⬅️ Step 3: Sync with Backend
    @ReactMethod
    public void onSyncWithBackend(Promise promise) {
        try {
            mManager.synchronizeWithBackend();
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("SYNC_ERROR", e);
        }
    }

    /**
     * Encodes each byte as two uppercase hex digits, so output length is twice the input length;
     * for example {0x0A, (byte) 0xFF} becomes "0AFF", because %X on a negative byte prints its
     * unsigned 8-bit value. A null array and an empty array both return "".
     */
    public static String dataToByteString(byte[] data) {
        if (data == null) {
            return ""; // Return an empty string if the input byte array is null
        }
        StringBuilder builder = new StringBuilder();
        for (byte aByte : data) {
            // Convert each byte to a two-digit uppercase hexadecimal representation
            builder.append(String.format("%02X", aByte));
        }
        return builder.toString();
    }

    @ReactMethod
    public void getAllNeonFiles(String unused, Promise promise) {
        try {
            // The list is fetched from the manager on every call; nothing is cached in this
            // module.
            List<NeonFile> neonFiles = mManager.getAllNeonFiles();
            WritableArray fileList = Arguments.createArray(); // Array holding one map per file

            for (NeonFile neonFile : neonFiles) {
                WritableMap fileData = Arguments.createMap(); // Map to store FileId, State and Description

                byte[] fileIdBytes = neonFile.getFileId();
                if (fileIdBytes != null) {
                    // Uses the same hex encoding that onActivateNeonFile later compares against.
                    fileData.putString("FileId", dataToByteString(fileIdBytes)); // Convert to hex string
                } else {
                    fileData.putString("FileId", "Unknown"); // Handle null FileId
                }

                // Null states and descriptions are replaced with fixed placeholder text, so every
                // map carries all three keys with string values.
                fileData.putString("State", neonFile.getFileState() != null ? neonFile.getFileState().toString() : "Unknown");

                String description = neonFile.getDescription();
                if (description == null) {
                    description = "No description"; // Default description for null
                }
                fileData.putString("Description", description);

                // Add the fileData map to the fileList array
                fileList.pushMap(fileData);
            }

            Log.d("ReactNativeModule", "Successfully processed " + fileList.size() + " files.");
            promise.resolve(fileList); // Resolve with the structured array
        } catch (Exception e) {
            Log.e("ReactNativeModule", "Error in getAllNeonFiles: " + e.getMessage(), e);
            promise.reject("GET_FILES_ERROR", e);
        }
    }

    @ReactMethod
    public void onActivateNeonFile(String fileId, Promise promise) {
        try {
            List<NeonFile> neonFiles;

            // This inner try catches only SdkException, so a retrieval failure rejects with
            // GET_FILES_ERROR and a message string; any other exception falls through to the outer
            // catch.
            try {
                neonFiles = mManager.getAllNeonFiles();
            } catch (SdkException sdkException) {
                Log.e("ReactNativeModule", "Failed to retrieve Neon files: " + sdkException.getMessage(), sdkException);
                promise.reject("GET_FILES_ERROR", "Failed to retrieve Neon files: " + sdkException.getMessage());
                return;
            }

            // Files are walked in the order the manager returns them. The permission and RF checks
            // run for each file with a non-null id before its id is compared, so a missing
            // permission rejects the call even when the matching file comes later. An empty list
            // goes straight to FILE_NOT_FOUND.
            for (NeonFile file : neonFiles) {
                byte[] fileIdBytes = file.getFileId();
                // A file without an id can never match, so it is skipped before any checks.
                if (fileIdBytes == null) {
                    Log.w("ReactNativeModule", "Encountered a file with a null FileId");
                    continue;
                }

                // Check Bluetooth and location permissions
                Log.d("ReactNativeModule","context");
                ReactApplicationContext context = getReactApplicationContext();
                Log.d("ReactNativeModule","permissions 2");
                // Android 12 (S) replaced the legacy Bluetooth permissions with the scan and
                // connect ones; each release grants only its own group.
                String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.ACCESS_FINE_LOCATION
                } : new String[]{
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };

                boolean allPermissionsGranted = true;
                List<String> permissionsNeeded = new ArrayList<>();

                for (String permission : permissions) {
                    Log.d("ReactNativeModule", "Checking Permission: " + permission);

                    if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("ReactNativeModule", "Missing Permission: " + permission);

                        allPermissionsGranted = false;
                        // getCurrentActivity can be null when no activity is attached, and then
                        // the rationale check is skipped. This method only checks permissions and
                        // never requests them.
                        Activity activity = getCurrentActivity();
                        if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                            Log.d("ReactNativeModule", "User already denied permission once, likely needs an explanation: " + permission);
                        }
                        permissionsNeeded.add(permission);
                    }
                }

                // If any single permission in the group is missing, the whole call rejects with
                // PERMISSION_ERROR.
                if (!allPermissionsGranted) {
                    promise.reject("PERMISSION_ERROR", "Missing required permissions");
                    return;
                }

                Log.d("ReactNativeModule","Searching for file" );
                //checking RF Interface Hardware Support
                mManager.isRfInterfaceHardwareSupported(RfInterface.BLE_CENTRAL);
                // The hardware and active-state results are only logged and do not gate activation
                // below.
                Log.d("ReactNativeModule","IS isHardwareSupported: " + mManager.isRfInterfaceHardwareSupported(RfInterface.BLE_CENTRAL));

                // Only an SdkException from these queries becomes RF_INTERFACE_ERROR.
                try {
                    boolean bleCentralSupported = mManager.isRfInterfaceHardwareSupported(RfInterface.BLE_CENTRAL);
                    Log.d("ReactNativeModule", "BLE Central Supported1: " + bleCentralSupported);
                    boolean blePeripheralSupported = mManager.isRfInterfaceHardwareSupported(RfInterface.BLE_PERIPHERAL);
                    Log.d("ReactNativeModule", "BLE Central Supported2: " + blePeripheralSupported);
                    boolean bleCentralActive = mManager.isRfInterfaceActive(RfInterface.BLE_CENTRAL);
                    Log.d("ReactNativeModule", "BLE Central Active: " + bleCentralActive);
                    boolean blePeripheralActive = mManager.isRfInterfaceActive(RfInterface.BLE_PERIPHERAL);
                    Log.d("ReactNativeModule", "BLE Peripheral Active: " + blePeripheralActive);
                } catch (SdkException sdkException) {
                    Log.e("ReactNativeModule", "Failed to check RF interface: " + sdkException.getMessage(), sdkException);
                    promise.reject("RF_INTERFACE_ERROR", "Failed to check RF interface: " + sdkException.getMessage());
                    return;
                }

                String currentFileIdString = dataToByteString(fileIdBytes);
                // The comparison is exact and case-sensitive. JavaScript must pass the uppercase
                // hex produced by getAllNeonFiles, so "0aff" does not match "0AFF".
                if (currentFileIdString.equals(fileId)) {
                    Log.d("ReactNativeModule", "Found matching file, activating...");

                    // The three calls run in order: BLE central first, then the file, then its
                    // default mode. If a later call throws, the code does not undo the earlier
                    // ones before rejecting.
                    try {
                        // Ensure the BLE central interface is active before activating the file
                        mManager.setRfInterfaceActive(RfInterface.BLE_CENTRAL, true);

                        // Set the Neon file active (for Bluetooth communication, etc.)
                        mManager.setNeonFileActive(file, true);

                        // Also, make the file default active
                        mManager.setNeonFileDefaultActive(file, NeonFileDefaultMode.LC_PROJECT_DEFAULT, true);
                    } catch (SdkException sdkException) {
                        Log.e("ReactNativeModule", "Failed to activate file: " + sdkException.getMessage(), sdkException);
                        promise.reject("ACTIVATE_FILE_ERROR", "Failed to activate file: " + sdkException.getMessage());
                        return;
                    }

                    // The first matching file wins, and later files with the same id are not
                    // touched.
                    promise.resolve(true); // Resolve with true on success
                    return;
                }
            }

            // Reached when the list is empty, when every id is null, or when no hex id equals
            // fileId.
            Log.w("ReactNativeModule", "No matching file found for the given FileId");
            promise.reject("FILE_NOT_FOUND", "No matching file found for the given FileId");
        } catch (Exception e) {
            // This also catches the NullPointerException raised when initSdk has not set mManager.
            Log.e("ReactNativeModule", "Unexpected exception occurred: " + e.getMessage(), e);
            promise.reject("ACTIVATE_FILE_ERROR", e);
        }
    }
}
