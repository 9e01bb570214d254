package com.telmerex.mobile.sdk.util;

import java.util.Base64;

/**
 * Base64 text form of binary data.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
