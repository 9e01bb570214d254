package com.telmerex.mobile.sdk.types;

/**
 * Protection of an LC message exchanged with a reader.
 */
public enum FileEncoding {
    PLAIN,
    ENCRYPTED_MACED_FILE_KEYS,
    /**
     * A value outside the two encodings above.
     */
    UNKNOWN
}
