package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * Outcomes of the add-file and remove-file requests. An empty SdkError2 means success.
 */
public interface FileRequestListener {

    void onAddFileRequestDone(SdkError2 error);

    void onRemoveFileRequestDone(SdkError2 error);
}
