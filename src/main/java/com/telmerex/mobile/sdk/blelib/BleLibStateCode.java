package com.telmerex.mobile.sdk.blelib;

/**
 * State of a transport as the BLE library reports it.
 */
public enum BleLibStateCode {
    /**
     * Reported through onInterfaceStateChanged of both BleLibCallback and BleLibListener.
     */
    LibStateUnknown,
    LibStateInitDone,
    LibStateDisabled,
    LibStateEnabled,
    LibStateConnected,
    LibStateDisconnected,
    LibStateErrorNotSupported,
    LibStateErrorNotActivated,
    LibStateErrorGeneral
}
