/*
 * Factory methods that wrap each code from CynefenBLEErrorCodes in a CynefenError with a fixed
 * message, plus one method that takes its message from the caller. The constructor takes the
 * message first and the code second.
 */
package com.cynefen.sdk.ble;

import com.cynefen.sdk.model.CynefenError;

/**
 * Each call builds a new CynefenError, so callers can hold or change the one they get without
 * affecting other callers.
 */
public class CynefenBLEErrors {

    /**
     * Generic fallback with code -2000, the same code getBleErrorWithDescription uses.
     */
    public static CynefenError getBleUnknownError(){
        return new CynefenError("Failed to unlock bluetooth door", CynefenBLEErrorCodes.BLE_UNKNOWN_ERROR);
    }

    public static CynefenError getBleDisabledOnDevice(){
        return new CynefenError("BLE disabled on device", CynefenBLEErrorCodes.BLE_DISABLED_ON_DEVICE);
    }

    public static CynefenError getBleConnectionManagerFailedToInitialize(){
        return new CynefenError("Ble connection manager did not initialize", CynefenBLEErrorCodes.BLE_CONNECTION_MANAGER_FAILED_TO_INITIALIZE);
    }

    public static CynefenError getBleFailedTransmission(){
        return new CynefenError("Failed BLE transmission", CynefenBLEErrorCodes.BLE_FAILED_TRANSMISSION);
    }

    /**
     * The message carries no BLE prefix, so the code -2004 is what marks it as a BLE error.
     */
    public static CynefenError getBleAccessDenied(){
        return new CynefenError("Access Denied", CynefenBLEErrorCodes.BLE_ACCESS_DENIED);
    }

    public static CynefenError getBleAuthenticationTimedOut(){
        return new CynefenError("BLE Authentication timed out", CynefenBLEErrorCodes.BLE_AUTHENTICATION_TIMED_OUT);
    }

    public static CynefenError getBleLocationPermissionNotGranted(){
        return new CynefenError("Location Permission not granted", CynefenBLEErrorCodes.BLE_LOCATION_PERMISSION_NOT_GRANTED);
    }

    public static CynefenError getBleLocationDisabledOnDevice(){
        return new CynefenError("Location disabled on device", CynefenBLEErrorCodes.BLE_LOCATION_DISABLED_ON_DEVICE);
    }

    /**
     * The two missing-credential errors differ only by the name in the message and by their codes,
     * -2008 here and -2011 below.
     */
    public static CynefenError getBleConnectionMissingCynefenBleCredential(){
        return new CynefenError("Missing cynefenBLECredential", CynefenBLEErrorCodes.BLE_CONNECTION_MISSING_CYNEFEN_BLE_CREDENTIAL);
    }

    public static CynefenError getBleConnectionMissingUserId(){
        return new CynefenError("Missing userId", CynefenBLEErrorCodes.BLE_CONNECTION_MISSING_USER_ID);
    }

    public static CynefenError getBleConnectionMissingAccessPoint(){
        return new CynefenError("Missing accessPoint data", CynefenBLEErrorCodes.BLE_CONNECTION_MISSING_ACCESS_POINT);
    }

    public static CynefenError getBleConnectionMissingBleCredentials(){
        return new CynefenError("Missing bleCredentials", CynefenBLEErrorCodes.BLE_CONNECTION_MISSING_BLE_CREDENTIALS);
    }

    public static CynefenError getBleDeviceDisconnected(){
        return new CynefenError("BLE Device Disconnected", CynefenBLEErrorCodes.BLE_DEVICE_DISCONNECTED);
    }

    /**
     * Code -2013 is separate from the location-permission error -2006, so callers can tell which
     * permission was refused.
     */
    public static CynefenError getBleBluetoothPermissionNotGranted(){
        return new CynefenError("Bluetooth Permission not granted", CynefenBLEErrorCodes.BLE_BLUETOOTH_PERMISSION_NOT_GRANTED);
    }

    /**
     * Keeps the code at -2000 whatever the text, so handlers that switch on the code treat these
     * like getBleUnknownError; a null description is passed straight to the constructor.
     */
    public static CynefenError getBleErrorWithDescription(String description){
        return new CynefenError(description, CynefenBLEErrorCodes.BLE_UNKNOWN_ERROR);
    }
}
