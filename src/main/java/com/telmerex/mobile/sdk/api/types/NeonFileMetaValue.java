package com.telmerex.mobile.sdk.api.types;

/**
 * A typed meta value of a neon file; only the slot of its type holds a value.
 */
public interface NeonFileMetaValue {

    NeonFileMetaValueType getType();

    String getStringValue();

    /**
     * A Long rather than a long, so a slot of another type can be null.
     */
    Long getLongValue();

    String getBase64binaryValue();
}
