package com.telmerex.mobile.sdk.lcmessage;

import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * Failure of the store of LC messages for the backend.
 */
public class LcMessageException extends BaseException {

    public LcMessageException(SdkError2 error) {
        super(error);
    }
}
