package com.telmerex.mobile.sdk.common;

/**
 * Base of the SDK's checked exceptions that carry an OperationResult.
 */
public class BaseException extends Exception {

    private final OperationResult error;

    public BaseException(OperationResult error) {
        // The message is the result's text; String.valueOf gives "null" rather than throwing when
        // error is null.
        super(String.valueOf(error));
        this.error = error;
    }

    public BaseException(OperationResult error, Throwable cause) {
        super(String.valueOf(error), cause);
        this.error = error;
    }

    public OperationResult getError() {
        return error;
    }
}
