package com.telmerex.mobile.sdk.common;

/**
 * Internal result of an SDK operation: the layer the error comes from and its code and message.
 */
public class OperationResult {

    public enum ErrorKind {
        OK,
        GENERAL_ERROR,
        CORE_ERROR,
        PLUGIN_ERROR,
        BACKEND_ERROR,
        BACKEND_HTTP_ERROR,
        BACKEND_REMOTE_ERROR
    }

    private final ErrorKind kind;
    private final ErrorDetail detail;

    /**
     * A success.
     */
    public OperationResult() {
        // A success always carries code 0 and message "OK".
        this(ErrorKind.OK, new ErrorDetail(0, "OK"));
    }

    public OperationResult(ErrorKind kind, ErrorDetail detail) {
        this.kind = kind;
        this.detail = detail;
    }

    public ErrorKind getKind() {
        return kind;
    }

    public ErrorDetail getDetail() {
        return detail;
    }

    public boolean isSuccess() {
        return kind == ErrorKind.OK;
    }

    /**
     * True when the outcome is final: a success or a local error. A backend failure (network,
     * HTTP or remote status) is not, as a later retry may succeed.
     */
    public boolean isFatal() {
        // OK, GENERAL_ERROR, CORE_ERROR and PLUGIN_ERROR all count as final; only the three
        // backend kinds are retryable.
        return kind != ErrorKind.BACKEND_ERROR && kind != ErrorKind.BACKEND_HTTP_ERROR
                && kind != ErrorKind.BACKEND_REMOTE_ERROR;
    }

    @Override
    public String toString() {
        // Example: a success prints as "OK 0: OK".
        return kind + " " + detail;
    }
}
