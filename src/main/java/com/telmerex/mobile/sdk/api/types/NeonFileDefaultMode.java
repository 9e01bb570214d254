package com.telmerex.mobile.sdk.api.types;

/**
 * Scope in which a neon file is the default: the mobile app or its LC project.
 */
public enum NeonFileDefaultMode {
    /**
     * Each mode matches one of NeonFile's isMobileAppDefault and isLcProjectDefault.
     */
    MOBILE_APP_DEFAULT,
    LC_PROJECT_DEFAULT
}
