/*
 * Stores one typed metadata value for NeonFileConverter. Each setter first clears all three slots
 * and then fills only the slot that matches the given type. Afterwards only the slot named by
 * getType holds data, and the others read as empty or zero. A type the setter cannot hold leaves
 * the value at unknownValue.
 */
package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.api.types.NeonFileMetaValue;
import com.telmerex.mobile.sdk.api.types.NeonFileMetaValueType;

public final class NeonFileMetaValueData implements NeonFileMetaValue {

    private String stringValue = "";
    private Long longValue = (long)0;
    private String base64Value = "";
    private NeonFileMetaValueType type = NeonFileMetaValueType.unknownValue;


    @Override
    public String getBase64binaryValue() {
        return this.base64Value;
    }

    @Override
    public Long getLongValue() {
        return this.longValue;
    }

    @Override
    public String getStringValue() {
        return this.stringValue;
    }

    @Override
    public NeonFileMetaValueType getType() {
        return this.type;
    }

    /**
     * Example: setStringValue("abc", longValue) clears every slot, matches neither string branch,
     * and ends with type unknownValue and all slots empty.
     */
    public void setStringValue(String stringValue, NeonFileMetaValueType type) {
        this.type = type;
        this.stringValue = "";
        this.longValue = (long) 0;
        this.base64Value = "";

        if (type == NeonFileMetaValueType.stringValue) {
            this.stringValue = stringValue;
        } else if (type == NeonFileMetaValueType.base64Value) {
            this.base64Value = stringValue;
        } else {
            // unsupported type
            this.type = NeonFileMetaValueType.unknownValue;
        }
    }

    public void setLongValue(long longValue, NeonFileMetaValueType type) {
        this.type = type;
        this.stringValue = "";
        this.longValue = (long) 0;
        this.base64Value = "";

        if (type == NeonFileMetaValueType.longValue) {
            this.longValue = longValue;
        } else {
            // unsupported type
            this.type = NeonFileMetaValueType.unknownValue;
        }
    }
}
