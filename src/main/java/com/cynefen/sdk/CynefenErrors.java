/*
 * Turns the codes in CynefenErrorCodes into CynefenError values with short readable messages.
 * There is one static factory per code from -1001 through -1009, so each code has exactly one
 * message. The factories keep no state and take no arguments, so a given call always pairs the
 * same message with the same code.
 */
package com.cynefen.sdk;

import com.cynefen.sdk.model.CynefenError;

/**
 * Each factory returns a new CynefenError that pairs a user-facing message with its code from
 * CynefenErrorCodes. Callers may modify the result without affecting other callers.
 */
public class CynefenErrors {

    public static CynefenError getSdkNotInitialized() {
        return new CynefenError("SDK has not been initialized", CynefenErrorCodes.SDK_NOT_INITIALIZED);
    }

    public static CynefenError getSdkNotConfiguredForLocalStorage() {
        return new CynefenError("SDK is not set to use SDK storage", CynefenErrorCodes.SDK_NOT_CONFIGURED_FOR_LOCAL_STORAGE);
    }

    public static CynefenError getSdkNoPassesFoundInLocalStorage() {
        return new CynefenError("No passes found on your device", CynefenErrorCodes.SDK_NO_PASSES_FOUND_IN_LOCAL_STORAGE);
    }

    /**
     * Takes no pass id, so the message carries the literal word passId rather than a real
     * identifier.
     */
    public static CynefenError getSdkAccessPointNotFoundInLocalStorage() {
        return new CynefenError("Access point not found in passId", CynefenErrorCodes.SDK_ACCESS_POINT_NOT_FOUND_IN_LOCAL_STORAGE);
    }

    /**
     * Code -1005; the message speaks of a pass to refresh.
     */
    public static CynefenError getSdkPassNotFoundInlocalStorage() {
        return new CynefenError("Pass to refresh is not found", CynefenErrorCodes.SDK_PASS_NOT_FOUND_IN_LOCAL_STORAGE);
    }

    public static CynefenError getSdkBleAccessPointNotFoundInGivenPass() {
        return new CynefenError("No BLE Access point found", CynefenErrorCodes.SDK_BLE_ACCESS_POINT_NOT_FOUND_IN_GIVEN_PASS);
    }

    /**
     * The method name speaks of a missing door type, but it carries the invalid-door-type code
     * -1007, so handlers should match on that code.
     */
    public static CynefenError getSdkAccessPointMissingDoorType() {
        return new CynefenError("Access point has invalid door type", CynefenErrorCodes.SDK_BLE_ACCESS_POINT_INVALID_DOOR_TYPE);
    }

    public static CynefenError getSdkRequiresNetworkConnection() {
        return new CynefenError("The SDK requires an internet connection", CynefenErrorCodes.SDK_REQUIRES_INTERNET_CONNECTION);
    }

    public static CynefenError getSdkNotAllowedToContinue() {
        return new CynefenError("The SDK was not allowed to continue.", CynefenErrorCodes.SDK_NOT_ALLOWED_TO_CONTINUE);
    }

}
