package com.cynefen.sdk.onair.interfaces

import com.cynefen.sdk.model.CynefenError

/**
 * Told when the server has saved a control lock's configuration.
 */
interface IOnControlLockConfigSaveListener {
    /**
     * Carries no payload; success only means the server accepted the save.
     */
    fun onSuccess()

    fun onFailed(error: CynefenError)
}
