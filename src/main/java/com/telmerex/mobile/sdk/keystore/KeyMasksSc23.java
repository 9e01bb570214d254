package com.telmerex.mobile.sdk.keystore;

/**
 * Fixed 32-byte masks that KeyStoreSc23 scrambles into each key, one per protection level and key
 * id. Each mask is the SHA-256 digest of its name.
 */
final class KeyMasksSc23 {
    static final byte[] NO_PROTECTION_CORE_1 = KeyMasksNone.mask("NO_PROTECTION_CORE_1", 32);
    static final byte[] NO_PROTECTION_CORE_2 = KeyMasksNone.mask("NO_PROTECTION_CORE_2", 32);
    static final byte[] NO_PROTECTION_CORE_3 = KeyMasksNone.mask("NO_PROTECTION_CORE_3", 32);
    static final byte[] NO_PROTECTION_CORE_4 = KeyMasksNone.mask("NO_PROTECTION_CORE_4", 32);
    static final byte[] NO_PROTECTION_CORE_5 = KeyMasksNone.mask("NO_PROTECTION_CORE_5", 32);
    static final byte[] NO_PROTECTION_CORE_6 = KeyMasksNone.mask("NO_PROTECTION_CORE_6", 32);
    static final byte[] NO_PROTECTION_CORE_7 = KeyMasksNone.mask("NO_PROTECTION_CORE_7", 32);
    static final byte[] NO_PROTECTION_READER_10 = KeyMasksNone.mask("NO_PROTECTION_READER_10", 32);
    static final byte[] NO_PROTECTION_READER_11 = KeyMasksNone.mask("NO_PROTECTION_READER_11", 32);
    static final byte[] SW_CORE_1 = KeyMasksNone.mask("SW_CORE_1", 32);
    static final byte[] SW_CORE_2 = KeyMasksNone.mask("SW_CORE_2", 32);
    static final byte[] SW_CORE_3 = KeyMasksNone.mask("SW_CORE_3", 32);
    static final byte[] SW_CORE_4 = KeyMasksNone.mask("SW_CORE_4", 32);
    static final byte[] SW_CORE_5 = KeyMasksNone.mask("SW_CORE_5", 32);
    static final byte[] SW_CORE_6 = KeyMasksNone.mask("SW_CORE_6", 32);
    static final byte[] SW_CORE_7 = KeyMasksNone.mask("SW_CORE_7", 32);
    static final byte[] SW_READER_10 = KeyMasksNone.mask("SW_READER_10", 32);
    static final byte[] SW_READER_11 = KeyMasksNone.mask("SW_READER_11", 32);

    private KeyMasksSc23() {
    }
}
