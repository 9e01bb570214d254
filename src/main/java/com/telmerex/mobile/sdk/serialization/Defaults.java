package com.telmerex.mobile.sdk.serialization;

import com.telmerex.mobile.sdk.file2.PushTokenType;
import com.telmerex.mobile.sdk.file2.OsType;

/**
 * Values a new SDK configuration starts with.
 */
final class Defaults {
    /**
     * Both start as UNKNOWN because a new configuration has no push type or OS type yet.
     */
    static final PushTokenType pushType = PushTokenType.UNKNOWN;
    static final OsType osType = OsType.UNKNOWN;

    private Defaults() {
    }
}
