package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.serialization.DataStoreException;

/**
 * Storage-layer error carrying an OperationResult for the caller to report.
 */
public class StorageException extends DataStoreException {

	public StorageException(OperationResult error) {
		super(error);
	}

	@Override
	public OperationResult getError() {
		return super.getError();
	}

	public StorageException(OperationResult error, Throwable cause) {
		super(error, cause);
	}
}
