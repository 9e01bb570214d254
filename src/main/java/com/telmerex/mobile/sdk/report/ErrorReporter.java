package com.telmerex.mobile.sdk.report;

import com.telmerex.mobile.sdk.common.BaseException;

/**
 * Tells the backend that an operation failed on the device.
 */
public interface ErrorReporter {

    void reportOperationResult(String instanceId, BaseException exception);
}
