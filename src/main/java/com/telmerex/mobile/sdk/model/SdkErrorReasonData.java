/*
 * Holds an error reason as a type, a raw integer code and a description. SdkStatusMapper builds
 * it.
 */
package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.api.types.SdkErrorReason;

public class SdkErrorReasonData implements SdkErrorReason {
    private Type reasonType;
    private int errorCode;
    private String errorDescription;

    public SdkErrorReasonData(Type reasonType, int errorCode, String errorDescription) {
        this.reasonType = reasonType;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    @Override
    public int getErrorCode() {
        return this.errorCode;
    }

    @Override
    public String getErrorDescription() {
        return this.errorDescription;
    }

    @Override
    public Type getReasonType() {
        return this.reasonType;
    }

    @Override
    public SdkError getSdkErrorCode() {
        // Only an SDK_ERROR reason has its code decoded as an SDK error. Backend and HTTP reasons
        // carry an outside code, so they report GENERAL_ERROR here and keep the raw number in
        // getErrorCode.
        if (this.reasonType == Type.SDK_ERROR)
            return SdkError.fromInt(this.errorCode);
        else
            return SdkError.GENERAL_ERROR;
    }

    @Override
    public String toString() {
        // A null description prints as None, and codes of non-SDK reasons print as plain integers.
        String description = (this.errorDescription != null ? this.errorDescription : "None");
        String errorCode = this.reasonType == Type.SDK_ERROR ? this.getSdkErrorCode().toString() : Integer.toString(this.errorCode);
        return "Type: " + this.reasonType + " Error: " + errorCode + " Description: " + description;
    }
}
