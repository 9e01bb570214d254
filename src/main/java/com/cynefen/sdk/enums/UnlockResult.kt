package com.cynefen.sdk.enums

/**
 * The outcome of a BLE unlock attempt, mapped to a CynefenResult when the attempt ends.
 */
enum class UnlockResult {
    /**
     * If anything relies on ordinal(), new values must go at the end.
     */
    SUCCEEDED,
    SUCCESSFUL_BLE_TRANSMISSION,
    FAILED_BLE_TRANSMISSION,
    DENIED,
    DENIED_PROXIMITY,
    TIMEOUT,
    BLE_DISABLED_ON_DEVICE,
    LOCATION_DISABLED_ON_DEVICE,
    REQUIRED_PERMISSION_NOT_GRANTED,
    BLUETOOTH_PERMISSION_NOT_GRANTED,
    SHOULD_NOT_CONTINUE
}
