/*
 * Both constructors pass the OperationResult, and the cause when one is given, to CoreException,
 * then keep the detail string.
 */
package com.telmerex.mobile.sdk.core2;

import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * CoreException carrying an extra detail string alongside the OperationResult.
 */
public class DetailedSdkException extends CoreException {
    /**
     * Package-private with no getter here, so only code in core2 can read it.
     */
    String detail;

    public DetailedSdkException(OperationResult error, String detail) {
        super(error);
        this.detail = detail;
    }

    @Override
    public OperationResult getError() {
        return super.getError();
    }

    public DetailedSdkException(OperationResult error, String detail, Throwable cause) {
        super(error, cause);
        this.detail = detail;
    }
}
