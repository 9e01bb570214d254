package com.telmerex.mobile.sdk.core2;

import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * Service-layer counterpart of SdkException2 with the same shape, kept as its own type.
 */
public class ServiceException extends BaseException {
    public ServiceException(SdkError2 error) {
        super(error);
    }

    @Override
    public SdkError2 getError() {
        return super.getError();
    }

    public ServiceException(SdkError2 error, Throwable cause) {
        super(error, cause);
    }
}
