package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * Outcomes of the add-file and remove-file requests. An empty OperationResult means success.
 */
public interface FileRequestListener {

    void onAddFileRequestDone(OperationResult error);

    void onRemoveFileRequestDone(OperationResult error);
}
