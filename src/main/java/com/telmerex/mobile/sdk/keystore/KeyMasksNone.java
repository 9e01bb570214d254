package com.telmerex.mobile.sdk.keystore;

import com.telmerex.mobile.sdk.core2.ErrorFactory;

import java.util.Arrays;

/**
 * Fixed 16-byte masks that KeyStoreNone mixes into each key, one per key id. Each mask is the
 * start of the SHA-256 digest of its name.
 */
public final class KeyMasksNone {
    static final byte[] CORE_1 = mask("CORE_1", 16);
    static final byte[] CORE_2 = mask("CORE_2", 16);
    static final byte[] CORE_3 = mask("CORE_3", 16);
    static final byte[] CORE_4 = mask("CORE_4", 16);
    static final byte[] CORE_5 = mask("CORE_5", 16);
    static final byte[] CORE_6 = mask("CORE_6", 16);
    static final byte[] CORE_7 = mask("CORE_7", 16);
    static final byte[] READER_PLUGIN_10 = mask("READER_PLUGIN_10", 16);
    static final byte[] READER_PLUGIN_11 = mask("READER_PLUGIN_11", 16);

    private KeyMasksNone() {
    }

    public static byte[] mask(String name, int length) {
        return Arrays.copyOf(ErrorFactory.hashBytes(ErrorFactory.stringToBytes(name)), length);
    }
}
