package com.telmerex.mobile.sdk.api;

import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * A failure of a call on the plugin API, carrying its SdkError2.
 */
public class SdkApiException extends BaseException {

    public SdkApiException(SdkError2 error) {
        super(error);
    }

    public SdkApiException(SdkError2 error, Throwable cause) {
        super(error, cause);
    }
}
