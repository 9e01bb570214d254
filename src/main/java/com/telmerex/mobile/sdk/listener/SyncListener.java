package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.common.SdkError2;

/**
 * Outcome of a sync.
 */
public interface SyncListener {

    /**
     * The sync ended, or could not start; an empty SdkError2 means success.
     */
    void onSynchronizeDone(SdkError2 error);

    /**
     * The backend had nothing yet; the sync is retried.
     */
    void onSynchronizeRetry();
}
