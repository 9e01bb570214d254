package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * A file name that cannot be read or converted. Unchecked: file names are read in callbacks that
 * declare no exceptions.
 */
public class FileNameException extends RuntimeException {

    private final OperationResult error;

    /**
     * String.valueOf turns a null result into the message "null" instead of throwing.
     */
    public FileNameException(OperationResult error) {
        super(String.valueOf(error));
        this.error = error;
    }

    public OperationResult getError() {
        return error;
    }
}
