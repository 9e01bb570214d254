package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.listener.SyncListener;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.filemanager.FileManagerException;

/**
 * Adapts the controller to the {@link SyncListener} callback interface.
 */
public class SyncResultForwarder
        implements SyncListener {
    /**
     * Supplies the pending file-update error and takes the sync outcome.
     */
    private SdkController controller;
    public SyncResultForwarder(SdkController controller) {
        this.controller = controller;
    }
    /**
     * A file-update error, when present, takes precedence over the reported one; only one error is
     * reported per call.
     */
    @Override
    public void onSynchronizeDone(OperationResult error) {
        // Read on every call, so a file-update error replaces even a successful sync result.
        FileManagerException fileUpdateError = this.controller.takeFileUpdateError();
        OperationResult e = error;
        if (fileUpdateError != null) {
            e = fileUpdateError.getError();
        }

        this.controller.onSynchronizeDone(e);
    }

    @Override
    public void onSynchronizeRetry() {
        // Nothing to do
    }
}
