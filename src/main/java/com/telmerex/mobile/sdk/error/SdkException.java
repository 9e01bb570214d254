package com.telmerex.mobile.sdk.error;

import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * Error of the backend client layer (HTTP, JSON, sync), carrying an SdkError2.
 */
public class SdkException extends BaseException {
    public SdkException(SdkError2 error) {
        super(error);
    }

    public SdkException(SdkError2 error, Throwable cause) {
        super(error, cause);
    }
}
