package com.telmerex.mobile.sdk.activation;

import com.telmerex.mobile.sdk.core2.SdkException2;
import com.telmerex.mobile.sdk.common.SdkError2;

public class ActivationError extends SdkException2 {
	public ActivationError(SdkError2 error) {
		super(error);
	}

	@Override
	public SdkError2 getError() {
		return super.getError();
	}
}
