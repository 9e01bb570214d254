/*
 * Signals a failure of the SDK's data store, carrying an OperationResult and, through the second
 * constructor, the underlying cause; both constructors pass straight to BaseException.
 */
package com.telmerex.mobile.sdk.serialization;

import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * Failure of the SDK's data store.
 */
public class DataStoreException extends BaseException {

    public DataStoreException(OperationResult error) {
        super(error);
    }

    public DataStoreException(OperationResult error, Throwable cause) {
        super(error, cause);
    }
}
