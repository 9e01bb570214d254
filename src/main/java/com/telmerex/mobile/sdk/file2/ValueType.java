package com.telmerex.mobile.sdk.file2;

/**
 * Type of a file property value; emptyValue removes the property.
 */
public enum ValueType {
    unknownValue,
    emptyValue,
    stringValue,
    longValue,
    base64Value
}
