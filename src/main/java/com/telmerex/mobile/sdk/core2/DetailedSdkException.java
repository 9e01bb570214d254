package com.telmerex.mobile.sdk.core2;

import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * SdkException2 carrying an extra detail string alongside the SdkError2.
 */
public class DetailedSdkException extends SdkException2 {
    /**
     * Package-private with no getter here, so only code in this package can read it.
     */
    String detail;

    public DetailedSdkException(SdkError2 error, String detail) {
        super(error);
        this.detail = detail;
    }

    @Override
    public SdkError2 getError() {
        return super.getError();
    }

    public DetailedSdkException(SdkError2 error, String detail, Throwable cause) {
        super(error, cause);
        this.detail = detail;
    }
}
