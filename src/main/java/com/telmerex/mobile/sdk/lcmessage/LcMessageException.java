package com.telmerex.mobile.sdk.lcmessage;

import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * Failure of the store of LC messages for the backend.
 */
public class LcMessageException extends BaseException {

    public LcMessageException(OperationResult error) {
        super(error);
    }
}
