package com.telmerex.mobile.sdk.client;

import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * Thrown by CoreClient when its setup or a sync start fails.
 */
public class ClientException extends BaseException {
    public ClientException(OperationResult error) {
        super(error);
    }
}
