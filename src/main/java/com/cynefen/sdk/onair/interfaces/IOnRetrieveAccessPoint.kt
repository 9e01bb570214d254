package com.cynefen.sdk.onair.interfaces

import com.cynefen.sdk.model.CynefenError
import com.cynefen.sdk.onair.model.CynefenAccessPoint

/**
 * Receives the details of an access point.
 */
interface IOnRetrieveAccessPoint {
    /**
     * The access point is nullable; check it before reading its door type.
     */
    fun onSuccess(accessPoint: CynefenAccessPoint?)

    fun onFailed(error: CynefenError)
}
