package com.telmerex.mobile.sdk.api;

import com.telmerex.mobile.sdk.common.BaseException;
import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * Carries an SdkError2 through BaseException and adds no state of its own.
 */
public class TransportException extends BaseException {

	public TransportException(SdkError2 error) {
		super(error);
	}

}
