package com.telmerex.mobile.sdk.api.types;

/**
 * Protection of an LC message sent to a reader.
 */
public enum LcMessageMode {
    /**
     * Given with each LC message sent to or received from a reader.
     */
    PLAIN,
    ENCRYPTED_MACED_FILE_KEYS
}
