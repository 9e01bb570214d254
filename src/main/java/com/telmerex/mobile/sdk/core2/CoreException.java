package com.telmerex.mobile.sdk.core2;

import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * Core-layer exception wrapping an OperationResult through BaseException, with or without a cause.
 */
public class CoreException extends BaseException {
    public CoreException(OperationResult error) {
        super(error);
    }

    @Override
    public OperationResult getError() {
        return super.getError();
    }

    public CoreException(OperationResult error, Throwable cause) {
        super(error, cause);
    }
}
