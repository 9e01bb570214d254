package com.telmerex.mobile.sdk.types;

/**
 * Id by which readers address the mobile: the mobile app id or the LC project id.
 */
public enum IdMode {
    /**
     * Declaration order fixes ordinal(): MobileAppIdMode is 0, ProjectIdMode is 1.
     */
    MobileAppIdMode,
    ProjectIdMode
}
