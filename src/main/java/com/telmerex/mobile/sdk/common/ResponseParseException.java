package com.telmerex.mobile.sdk.common;

/**
 * Thrown by the backend callbacks when the controller cannot take what the backend sent.
 */
public class ResponseParseException extends BaseException {
    public ResponseParseException(OperationResult error) {
        super(error);
    }

    /**
     * Keeps the underlying parse failure as the cause, next to the result.
     */
    public ResponseParseException(OperationResult error, Throwable cause) {
        super(error, cause);
    }
}
