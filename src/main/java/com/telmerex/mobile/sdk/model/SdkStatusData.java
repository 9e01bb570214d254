/*
 * Pairs the overall SdkError of an operation with its detailed reason.
 */
package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.api.types.SdkError;
import com.telmerex.mobile.sdk.api.types.SdkErrorReason;
import com.telmerex.mobile.sdk.api.types.SdkStatus;

public final class SdkStatusData implements SdkStatus {

    private SdkError error;
    private SdkErrorReason reason;

    public SdkStatusData(SdkError status, SdkErrorReason reason) {
        this.error = status;
        this.reason = reason;
    }

    @Override
    public SdkError getError() {
        return this.error;
    }

    @Override
    public SdkErrorReason getReason() {
        return this.reason;
    }

    @Override
    public boolean isSuccess() {
        // Success depends only on the overall error being OK. The reason is not checked, so a
        // status can succeed while carrying a non-OK reason.
        return this.getError() == SdkError.OK;
    }

    @Override
    public String toString() {
        return "Acme Mobile SDK status, status: " + this.getError() + " " + this.getReason();
    }

}
