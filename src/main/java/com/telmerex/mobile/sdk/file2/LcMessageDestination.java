package com.telmerex.mobile.sdk.file2;

/**
 * Addressee of an LC message to the backend: the mobile app or the LC project of a file.
 */
public enum LcMessageDestination {
    LCMOB,
    LCPROJ
}
