package com.telmerex.mobile.sdk.state;

/**
 * Status of a BLE role as the controller reports it.
 */
public enum BleEvent {
    Unknown,
    InitDone,
    NotSupported,
    NotActivated,
    NotAuthorized,
    Advertising,
    Scanning,
    Idle,
    GeneralError
}
