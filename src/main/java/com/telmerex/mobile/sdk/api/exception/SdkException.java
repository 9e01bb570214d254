package com.telmerex.mobile.sdk.api.exception;

import com.telmerex.mobile.sdk.api.types.SdkStatus;

/**
 * Thrown by the public SDK calls; its message is the status that tells what failed and why.
 */
public class SdkException extends Exception {

    public SdkException(SdkStatus status) {
        // String.valueOf turns a null status into the message "null" instead of throwing.
        super(String.valueOf(status));
    }
}
