package com.cynefen.sdk.onair.interfaces

import com.cynefen.sdk.model.CynefenError
import com.cynefen.sdk.onair.model.CynefenSite

/**
 * Receives the details of a site.
 */
interface IOnRetrieveSiteDetailsListener {
    /**
     * The site is nullable even on success.
     */
    fun onSuccess(site: CynefenSite?)

    fun onFailed(error: CynefenError)
}
