package com.cynefen.sdk.onair.interfaces

import com.cynefen.sdk.model.CynefenError
import com.cynefen.sdk.onair.model.CynefenOnairPass

/**
 * Receives the passes the SDK stores, by pass id.
 */
interface IOnRetrieveSDKLocallyStoredPassesListener {
    /**
     * A LinkedHashMap keeps insertion order, and the map itself may be null.
     */
    fun onSuccess(passes: LinkedHashMap<String, CynefenOnairPass>?)

    fun onFailed(error: CynefenError)
}
