package com.cynefen.sdk.onair.interfaces

import com.cynefen.sdk.model.CynefenError
import com.cynefen.sdk.onair.model.CynefenAccessPoint

/**
 * Receives all pages of a site's access points as one list.
 */
interface IOnRetrieveSiteAccessPoints {
    /**
     * One non-null list covering every page, delivered in a single call.
     */
    fun onSuccess(accessPoints: List<CynefenAccessPoint>)

    fun onFailed(error: CynefenError)
}
