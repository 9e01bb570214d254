package com.telmerex.mobile.sdk.types;

/**
 * State of a radio interface as the SDK core sees it.
 */
public enum InterfaceState {
    UNKNOWN,
    NOT_SUPPORTED,
    NOT_HW_ENABLED,
    HW_ENABLED,
    ACTIVATED,
    DEACTIVATED,
    OTHER
}
