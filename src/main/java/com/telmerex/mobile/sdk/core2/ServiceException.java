package com.telmerex.mobile.sdk.core2;

import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * Service-layer counterpart of CoreException with the same shape, kept as its own type.
 */
public class ServiceException extends BaseException {
    public ServiceException(OperationResult error) {
        super(error);
    }

    @Override
    public OperationResult getError() {
        return super.getError();
    }

    public ServiceException(OperationResult error, Throwable cause) {
        super(error, cause);
    }
}
