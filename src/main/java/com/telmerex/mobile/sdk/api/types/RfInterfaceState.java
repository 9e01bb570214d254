package com.telmerex.mobile.sdk.api.types;

/**
 * State of a radio interface.
 */
public enum RfInterfaceState {
    /**
     * Reported with its interface through SdkEventListener.rfInterfaceChangeEvent.
     */
    UNKNOWN,
    NOT_SUPPORTED,
    NOT_HARDWARE_ENABLED,
    HARDWARE_ENABLED,
    ACTIVATED,
    DEACTIVATED
}
