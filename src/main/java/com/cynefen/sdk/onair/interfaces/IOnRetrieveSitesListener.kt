package com.cynefen.sdk.onair.interfaces

import com.cynefen.sdk.model.CynefenError
import com.cynefen.sdk.onair.model.CynefenSite

/**
 * Receives all pages of sites as one list.
 */
interface IOnRetrieveSitesListener {
    /**
     * One non-null list covering every page, not one call per page.
     */
    fun onSuccess(sites: List<CynefenSite>)

    fun onFailed(error: CynefenError)
}
