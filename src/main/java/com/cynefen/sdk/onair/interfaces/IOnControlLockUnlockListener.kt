package com.cynefen.sdk.onair.interfaces

import com.cynefen.sdk.model.CynefenError
import com.cynefen.sdk.onair.model.CynefenControlLockAuthenticationResponse

/**
 * Receives the server's unlock command for a control lock.
 */
interface IOnControlLockUnlockListener {
    /**
     * The response is non-null by its Kotlin type; failures come through onFailed.
     */
    fun onSuccess(response: CynefenControlLockAuthenticationResponse)

    fun onFailed(error: CynefenError)
}
