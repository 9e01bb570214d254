package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core2.DetailedSdkException;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.service.FileRepository;
import com.telmerex.mobile.sdk.model2.FileInfo;
import com.telmerex.mobile.sdk.model2.FileUpdate;
import com.telmerex.mobile.sdk.common.ResponseParseException;

import java.util.List;

/**
 * Adapts the reader to the {@link FileRepository} interface.
 */
public class ReaderAdapter implements FileRepository {
    /**
     * Every call below is forwarded to this controller; the adapter holds no state of its own.
     */
    private SdkController reader;

    public ReaderAdapter(SdkController reader) {
        this.reader = reader;
    }

    /**
     * Failures from the controller are rethrown as ResponseParseException with the same error and
     * the original as cause.
     */
    @Override
    public void sendCommand(FileUpdate fileUpdate)
            throws ResponseParseException {
        try {
            this.reader.handleFileUpdate(fileUpdate);
        } catch (DetailedSdkException e) {
            throw new ResponseParseException(e.getError(), e);
        }
    }

    /**
     * Returns the controller's list as is; any controller failure becomes a ResponseParseException
     * carrying its error.
     */
    @Override
    public List<FileInfo> fetchRecords()
            throws ResponseParseException {
        try {
            return this.reader.getFileInfos();
        } catch (DetailedSdkException e) {
            throw new ResponseParseException(e.getError(), e);
        }
    }
}
