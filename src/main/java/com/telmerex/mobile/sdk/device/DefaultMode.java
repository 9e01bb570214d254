package com.telmerex.mobile.sdk.device;

/**
 * Scope in which a file is the default: the whole mobile app or its LC project.
 */
public enum DefaultMode {
    GLOBAL_DEFAULT,
    PROJECT_DEFAULT
}
