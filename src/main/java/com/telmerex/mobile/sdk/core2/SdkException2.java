package com.telmerex.mobile.sdk.core2;

import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * Core-layer exception wrapping an SdkError2 through BaseException, with or without a cause.
 */
public class SdkException2 extends BaseException {
    public SdkException2(SdkError2 error) {
        super(error);
    }

    @Override
    public SdkError2 getError() {
        return super.getError();
    }

    public SdkException2(SdkError2 error, Throwable cause) {
        super(error, cause);
    }
}
