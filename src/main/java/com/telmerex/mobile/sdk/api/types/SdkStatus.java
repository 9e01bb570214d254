package com.telmerex.mobile.sdk.api.types;

/**
 * Outcome of an SDK operation: the operation's error, or OK, and the reason.
 */
public interface SdkStatus {

    SdkError getError();

    /**
     * The reason tells whether the failure code came from the SDK, the backend or HTTP.
     */
    SdkErrorReason getReason();

    boolean isSuccess();
}
