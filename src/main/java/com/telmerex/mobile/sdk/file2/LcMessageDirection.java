package com.telmerex.mobile.sdk.file2;

/**
 * Direction of an LC message: from the mobile, or from the host (a reader) through the mobile.
 */
public enum LcMessageDirection {
    MOB,
    HOST
}
