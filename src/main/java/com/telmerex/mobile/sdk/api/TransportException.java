package com.telmerex.mobile.sdk.api;

import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * Carries an OperationResult through BaseException and adds no state of its own.
 */
public class TransportException extends BaseException {

	public TransportException(OperationResult error) {
		super(error);
	}

}
