package com.telmerex.mobile.sdk.api;

import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * A failure of a call on the plugin API, carrying its OperationResult.
 */
public class SdkApiException extends BaseException {

    /**
     * Carries only the result; the other constructor also keeps a cause.
     */
    public SdkApiException(OperationResult error) {
        super(error);
    }

    /**
     * Keeps the failure that led here as the cause, next to the result.
     */
    public SdkApiException(OperationResult error, Throwable cause) {
        super(error, cause);
    }
}
