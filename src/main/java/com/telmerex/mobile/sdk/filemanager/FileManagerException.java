/*
 * Carries an OperationResult out of file manager failures, passing it to CoreException.
 */
package com.telmerex.mobile.sdk.filemanager;

import com.telmerex.mobile.sdk.core2.CoreException;
import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * exception raised by the file manager
 */
public class FileManagerException extends CoreException {
    public FileManagerException(OperationResult e) {
        super(e);
    }

    /**
     * Only delegates to CoreException, returning its error unchanged.
     */
    @Override
    public OperationResult getError() {
        return super.getError();
    }
}
