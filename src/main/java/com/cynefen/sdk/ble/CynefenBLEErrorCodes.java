/*
 * Integer codes for BLE failures, running from -2000 to -2013 with each value used once, so a code
 * alone identifies the failure.
 */
package com.cynefen.sdk.ble;

public class CynefenBLEErrorCodes {

    /**
     * Also attached to getBleErrorWithDescription results, so this code alone does not tell
     * caller-supplied text apart from the generic failure.
     */
    public static final int BLE_UNKNOWN_ERROR = -2000;
    public static final int BLE_DISABLED_ON_DEVICE = -2001;
    public static final int BLE_CONNECTION_MANAGER_FAILED_TO_INITIALIZE = -2002;
    public static final int BLE_FAILED_TRANSMISSION = -2003;
    public static final int BLE_ACCESS_DENIED = -2004;
    public static final int BLE_AUTHENTICATION_TIMED_OUT = -2005;
    public static final int BLE_LOCATION_PERMISSION_NOT_GRANTED = -2006;
    public static final int BLE_LOCATION_DISABLED_ON_DEVICE = -2007;
    public static final int BLE_CONNECTION_MISSING_CYNEFEN_BLE_CREDENTIAL = -2008;
    public static final int BLE_CONNECTION_MISSING_USER_ID = -2009;
    public static final int BLE_CONNECTION_MISSING_ACCESS_POINT = -2010;
    public static final int BLE_CONNECTION_MISSING_BLE_CREDENTIALS = -2011;
    public static final int BLE_DEVICE_DISCONNECTED = -2012;

    public static final int BLE_BLUETOOTH_PERMISSION_NOT_GRANTED = -2013;
}
