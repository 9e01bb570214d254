package com.telmerex.mobile.sdk.serialization;

import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * Failure of the SDK's data store.
 */
public class DataStoreException extends BaseException {

    public DataStoreException(SdkError2 error) {
        super(error);
    }

    public DataStoreException(SdkError2 error, Throwable cause) {
        super(error, cause);
    }
}
