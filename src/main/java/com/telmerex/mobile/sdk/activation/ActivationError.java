/*
 * Wraps the OperationResult of a failed activation step in a CoreException, so callers can catch
 * activation failures by their own type.
 */
package com.telmerex.mobile.sdk.activation;

import com.telmerex.mobile.sdk.core2.CoreException;
import com.telmerex.mobile.sdk.common.OperationResult;

public class ActivationError extends CoreException {
	public ActivationError(OperationResult error) {
		super(error);
	}

	@Override
	public OperationResult getError() {
		return super.getError();
	}
}
