package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.common.SdkError2;
import com.telmerex.mobile.sdk.serialization.DataStoreException;

/**
 * Storage-layer error carrying an SdkError2 for the caller to report.
 */
public class StorageException extends DataStoreException {

	public StorageException(SdkError2 error) {
		super(error);
	}

	@Override
	public SdkError2 getError() {
		return super.getError();
	}

	public StorageException(SdkError2 error, Throwable cause) {
		super(error, cause);
	}
}
