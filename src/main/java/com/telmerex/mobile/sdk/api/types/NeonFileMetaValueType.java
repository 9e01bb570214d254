package com.telmerex.mobile.sdk.api.types;

/**
 * Type of a neon file meta value.
 */
public enum NeonFileMetaValueType {
    /**
     * unknownValue marks a value that fits none of the three slots.
     */
    unknownValue,
    stringValue,
    longValue,
    base64Value
}
