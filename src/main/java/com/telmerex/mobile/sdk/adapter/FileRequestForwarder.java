package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.listener.FileRequestListener;
import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * Adapts the controller to the {@link FileRequestListener} callback interface.
 */
public class FileRequestForwarder implements FileRequestListener {
    /**
     * Callbacks are passed straight to this controller, on the caller's thread, with the error
     * object unchanged.
     */
    private SdkController controller;

    /**
     * No null check; a null controller fails only when a callback arrives.
     */
    public FileRequestForwarder(SdkController controller) {
        this.controller = controller;
    }

    /**
     * The add-file and remove-file outcomes map one to one onto the controller's.
     */
    @Override
    public void onAddFileRequestDone(OperationResult error) {
        this.controller.onAddFileRequestDone(error);
    }

    @Override
    public void onRemoveFileRequestDone(OperationResult error) {
        // No exception handling, so anything the controller throws goes back to whoever fired the
        // callback.
        this.controller.onRemoveFileRequestDone(error);
    }
}
