/*
 * Exposes the SDK controller's file operations through FileRepository. Each call is forwarded
 * unchanged, and a DetailedSdkException becomes a ResponseParseException that keeps the original
 * error and carries the exception as its cause.
 */
package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core2.DetailedSdkException;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.service.FileRepository;
import com.telmerex.mobile.sdk.model2.FileInfo;
import com.telmerex.mobile.sdk.model2.FileUpdate;
import com.telmerex.mobile.sdk.common.ResponseParseException;

import java.util.List;

/**
 * Adapts the controller to the {@link FileRepository} interface.
 */
public class FileRepositoryAdapter implements FileRepository {
    private SdkController controller;

    public FileRepositoryAdapter(SdkController controller) {
        this.controller = controller;
    }

    @Override
    public void handleFileUpdate(FileUpdate fileUpdate)
            throws ResponseParseException {
        try {
            this.controller.handleFileUpdate(fileUpdate);
        } catch (DetailedSdkException e) {
            // Reusing e.getError() lets repository callers see the controller's own error detail,
            // and passing e keeps the underlying failure reachable as the cause.
            throw new ResponseParseException(e.getError(), e);
        }
    }

    @Override
    public List<FileInfo> getFileInfos()
            throws ResponseParseException {
        try {
            return this.controller.getFileInfos();
        } catch (DetailedSdkException e) {
            throw new ResponseParseException(e.getError(), e);
        }
    }
}
