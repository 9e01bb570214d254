package com.telmerex.mobile.sdk.http;

/**
 * Represents either a result (success) or an exception/backend error that caused the operation to fail.
 * @param <T> Expected result value.
 */
public class Result<T> {

    private T value;
    private Exception error;

    public Result(T value) {
        this.value=value;
    }

    public Result(Exception error) {
        this.error=error;
    }

    public Exception getError() {
        return error;
    }

    public T getValue() {
        return value;
    }

    public boolean hasValue() {
        // A null value counts as failure, so a Result built with a null value reports no value and
        // no error.
        return value != null;
    }
}
