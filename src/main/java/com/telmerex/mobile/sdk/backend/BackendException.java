package com.telmerex.mobile.sdk.backend;

import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * Thrown by the backend service when a call cannot be made.
 */
public class BackendException extends BaseException {
    /**
     * Carries only the result; the other constructor also keeps a cause.
     */
    public BackendException(OperationResult error) {
        super(error);
    }

    /**
     * Keeps the failure that stopped the call as the cause, next to its result.
     */
    public BackendException(OperationResult error, Throwable cause) {
        super(error, cause);
    }
}
