package com.telmerex.mobile.sdk.gatt;

/**
 * Life of a GATT service: enabled while Bluetooth is off, waiting for registration, registered,
 * or disabled.
 */
public enum ServiceState {
    Init,
    PreEnabled_No_BLE,
    PreEnabled,
    Enabled,
    Disabled
}
