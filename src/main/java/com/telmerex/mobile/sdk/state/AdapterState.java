package com.telmerex.mobile.sdk.state;

/**
 * State of the Bluetooth adapter.
 */
public enum AdapterState {
    Unknown,
    NotSupported,
    NotAuthorized,
    Off,
    TurningOn,
    On,
    TurningOff
}
