package com.cynefen.sdk.onair.interfaces

import com.cynefen.sdk.model.CynefenError

/**
 * Told when the server has engaged a reader command.
 */
interface IOnReaderCommandEngage {
    /**
     * Success carries no payload; errors arrive through onFailed.
     */
    fun onSuccess()

    fun onFailed(error: CynefenError)
}
