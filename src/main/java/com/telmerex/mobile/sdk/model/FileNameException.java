package com.telmerex.mobile.sdk.model;

import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * A file name that cannot be read or converted. Unchecked: file names are read in callbacks that
 * declare no exceptions.
 */
public class FileNameException extends RuntimeException {

    private final SdkError2 error;

    public FileNameException(SdkError2 error) {
        super(String.valueOf(error));
        this.error = error;
    }

    public SdkError2 getError() {
        return error;
    }
}
