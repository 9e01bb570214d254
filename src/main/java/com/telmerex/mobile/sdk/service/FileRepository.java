/*
 * Declares what a sync needs from local file storage: applying one FileUpdate and listing the
 * current FileInfos, either of which may fail with ResponseParseException.
 */
package com.telmerex.mobile.sdk.service;

import com.telmerex.mobile.sdk.common.ResponseParseException;
import com.telmerex.mobile.sdk.model2.FileInfo;
import com.telmerex.mobile.sdk.model2.FileUpdate;

import java.util.List;

/**
 * The local files a sync reports and updates.
 */
public interface FileRepository {

    void handleFileUpdate(FileUpdate fileUpdate) throws ResponseParseException;

    List<FileInfo> getFileInfos() throws ResponseParseException;
}
