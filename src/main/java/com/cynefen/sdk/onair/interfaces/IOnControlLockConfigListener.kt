package com.cynefen.sdk.onair.interfaces

import com.cynefen.sdk.model.CynefenError
import com.cynefen.sdk.onair.model.CynefenControlLockConfigResponse

/**
 * Receives the configuration the server issued for a control lock.
 */
interface IOnControlLockConfigListener {
    /**
     * The response may be null even on success, so check it first.
     */
    fun onSuccess(response: CynefenControlLockConfigResponse?)

    fun onFailed(error: CynefenError)
}
