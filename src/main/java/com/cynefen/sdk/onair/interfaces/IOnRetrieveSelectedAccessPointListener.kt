package com.cynefen.sdk.onair.interfaces

import com.cynefen.sdk.model.CynefenError
import com.cynefen.sdk.onair.model.CynefenSelectedAccessPoint

/**
 * Receives the access point found in the stored passes, ready for an unlock.
 */
interface IOnRetrieveSelectedAccessPointListener {
    /**
     * Non-null by type, unlike several other listeners in this package.
     */
    fun onSuccess(selectedAccessPoint: CynefenSelectedAccessPoint)

    fun onFailed(error: CynefenError)
}
