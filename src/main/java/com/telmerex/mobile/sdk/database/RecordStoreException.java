package com.telmerex.mobile.sdk.database;

import com.telmerex.mobile.sdk.core2.SdkException2;
import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * Store failure that carries an SdkError2.
 */
public class RecordStoreException extends SdkException2 {

    public RecordStoreException(SdkError2 error) {
        super(error);
    }

    @Override
    public SdkError2 getError() {
        return super.getError();
    }

}
