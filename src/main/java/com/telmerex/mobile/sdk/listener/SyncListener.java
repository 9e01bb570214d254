package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.common.OperationResult;

/**
 * Outcome of a sync.
 */
public interface SyncListener {

    /**
     * The sync ended, or could not start; an empty OperationResult means success.
     */
    void onSynchronizeDone(OperationResult error);

    /**
     * The backend had nothing yet; the sync is retried.
     */
    void onSynchronizeRetry();
}
