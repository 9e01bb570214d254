package com.telmerex.mobile.sdk.keystore2;

import com.telmerex.mobile.sdk.keystore.KeyMasksNone;

/**
 * Fixed 16-byte masks that NoneKeyStore mixes into each key, one per key id; each is the start of
 * the SHA-256 digest of its name.
 */
final class KeyMaterial {
    static final byte[] coreKey1 = KeyMasksNone.mask("coreKey1", 16);
    static final byte[] coreKey2 = KeyMasksNone.mask("coreKey2", 16);
    static final byte[] coreKey3 = KeyMasksNone.mask("coreKey3", 16);
    static final byte[] coreKey4 = KeyMasksNone.mask("coreKey4", 16);
    static final byte[] coreKey5 = KeyMasksNone.mask("coreKey5", 16);
    static final byte[] coreKey6 = KeyMasksNone.mask("coreKey6", 16);
    static final byte[] coreKey7 = KeyMasksNone.mask("coreKey7", 16);
    static final byte[] readerPluginKey10 = KeyMasksNone.mask("readerPluginKey10", 16);
    static final byte[] readerPluginKey11 = KeyMasksNone.mask("readerPluginKey11", 16);

    private KeyMaterial() {
    }
}
