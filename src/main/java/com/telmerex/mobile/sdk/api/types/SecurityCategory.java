package com.telmerex.mobile.sdk.api.types;

/**
 * How the SDK's keys are protected on this device.
 */
public enum SecurityCategory {
    /**
     * Returned by getCurrentSecurityCategory; the constants run from NONE up to HW_PROTECTION.
     */
    NONE,
    NO_PROTECTION,
    SW_PROTECTION,
    OS_PROTECTION,
    HW_PROTECTION
}
