package com.telmerex.mobile.sdk.adapter;

import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.listener.ErrorListener;
import com.telmerex.mobile.sdk.common.SdkError2;
import com.telmerex.mobile.sdk.filemanager.FileManagerException;

/**
 * Adapts the reader to the {@link ErrorListener} callback interface.
 */
public class ErrorReporter
        implements ErrorListener {
    /**
     * Supplies both the pending manager error and the task scheduler.
     */
    private SdkController reader;
    public ErrorReporter(SdkController reader) {
        this.reader = reader;
    }
    /**
     * A manager error, when present, takes precedence over the reported one; only one error is
     * scheduled per call.
     */
    @Override
    public void reportError(SdkError2 error) {
        FileManagerException mgrException = this.reader.takeFileUpdateError();
        SdkError2 e = error;
        if (mgrException != null) {
            e = mgrException.getError();
        }

        this.reader.onSynchronizeDone(e);
    }

    @Override
    public void onReset() {
        // Nothing to do
    }
}
