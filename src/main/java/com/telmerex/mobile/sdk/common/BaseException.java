package com.telmerex.mobile.sdk.common;

/**
 * Base of the SDK's checked exceptions that carry an SdkError2.
 */
public class BaseException extends Exception {

    private final SdkError2 error;

    public BaseException(SdkError2 error) {
        super(String.valueOf(error));
        this.error = error;
    }

    public BaseException(SdkError2 error, Throwable cause) {
        super(String.valueOf(error), cause);
        this.error = error;
    }

    public SdkError2 getError() {
        return error;
    }
}
