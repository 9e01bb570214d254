package com.telmerex.mobile.sdk.common;

/**
 * Owner of a key: the SDK core or the reader plugin.
 */
public enum KeyUsage {
    CORE,
    /**
     * Keys owned by the reader plugin rather than the SDK core.
     */
    READER_PLUGIN
}
