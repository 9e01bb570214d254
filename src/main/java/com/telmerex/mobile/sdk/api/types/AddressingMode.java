package com.telmerex.mobile.sdk.api.types;

/**
 * Id by which a reader addresses the mobile: the LC project or the mobile app.
 */
public enum AddressingMode {
    /**
     * Reported with each interface activation and each reader connection.
     */
    LC_PROJECT_ID,
    LC_MOBILE_APP_ID
}
