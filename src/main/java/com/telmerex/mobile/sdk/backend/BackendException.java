package com.telmerex.mobile.sdk.backend;

import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * Thrown by the backend service when a call cannot be made.
 */
public class BackendException extends BaseException {
    public BackendException(SdkError2 error) {
        super(error);
    }

    public BackendException(SdkError2 error, Throwable cause) {
        super(error, cause);
    }
}
