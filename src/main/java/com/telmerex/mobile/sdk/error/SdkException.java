package com.telmerex.mobile.sdk.error;

import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * Error of the backend client layer (HTTP, JSON, sync), carrying an OperationResult.
 */
public class SdkException extends BaseException {
    /**
     * The OperationResult carries the error; the cause, when one is given, keeps the underlying
     * exception.
     */
    public SdkException(OperationResult error) {
        super(error);
    }

    public SdkException(OperationResult error, Throwable cause) {
        super(error, cause);
    }
}
