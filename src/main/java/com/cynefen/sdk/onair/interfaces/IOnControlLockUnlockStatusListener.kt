package com.cynefen.sdk.onair.interfaces

import com.cynefen.sdk.model.CynefenError

/**
 * Told when the server has taken a control lock's answer to an unlock command.
 */
interface IOnControlLockUnlockStatusListener {
    /**
     * Carries nothing back beyond the fact that the server accepted it.
     */
    fun onSuccess()

    fun onFailed(error: CynefenError)
}
