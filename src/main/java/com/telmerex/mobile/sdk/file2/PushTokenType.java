package com.telmerex.mobile.sdk.file2;

/**
 * Push channel of the push token.
 */
public enum PushTokenType {
    UNKNOWN,
    GCM,
    FCM
}
