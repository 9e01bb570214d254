/*
 * Lets store operations throw a checked exception that keeps the OperationResult describing the
 * failure; getError defers to CoreException.
 */
package com.telmerex.mobile.sdk.database;

import com.telmerex.mobile.sdk.core2.CoreException;
import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * Store failure that carries an OperationResult.
 */
public class RecordStoreException extends CoreException {

    public RecordStoreException(OperationResult error) {
        super(error);
    }

    @Override
    public OperationResult getError() {
        return super.getError();
    }

}
