package com.cynefen.sdk.activitydelegate

import com.cynefen.sdk.model.CynefenError

/**
 * Receives errors and log messages from the SDK; both error and throwable may be null.
 */
interface CynefenSdkActivityDelegate {

    /**
     * Send the error back to the delegate
     *
     * @param error an instance of the CynefenError
     * @param throwable an instance of the Throwable
     */
    fun error(error: CynefenError?, throwable: Throwable?)

    /**
     * pass a message back to the delegate
     *
     * @param message the message that showed in the log
     */
    fun log(message: String?)
}
