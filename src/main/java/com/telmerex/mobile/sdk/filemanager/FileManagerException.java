package com.telmerex.mobile.sdk.filemanager;

import com.telmerex.mobile.sdk.core2.SdkException2;
import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * exception raised by the file manager
 */
public class FileManagerException extends SdkException2 {
    /**
     * Carries the SDK error unchanged so callers can read its result code.
     */
    public FileManagerException(SdkError2 e) {
        super(e);
    }

    @Override
    public SdkError2 getError() {
        return super.getError();
    }
}
