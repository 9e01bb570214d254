/*
 * Function-typed adapters for the paged site and access-point retrievals. The error adapters pass
 * each CynefenError through unchanged. The success adapters receive untyped items and narrow them
 * to the listener's element type.
 */
package com.cynefen.sdk.onair.repository

import com.cynefen.sdk.model.CynefenError
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSiteAccessPoints
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSitesListener
import com.cynefen.sdk.onair.model.CynefenAccessPoint
import com.cynefen.sdk.onair.model.CynefenSite

/**
 * The ApiAggregator callbacks of the paged retrievals: the error callback reports the error, the
 * success callback the gathered items.
 */
internal class RetrieveSitesErrorCallback(
    onAirSDK: CynefenSDKOnair,
    private val listener: IOnRetrieveSitesListener
) : (CynefenError) -> Unit {
    override fun invoke(error: CynefenError) = listener.onFailed(error)
}

internal class RetrieveSitesSuccessCallback(
    onAirSDK: CynefenSDKOnair,
    private val listener: IOnRetrieveSitesListener
) : (List<Any>) -> Unit {
    /**
     * filterIsInstance drops anything that is not a CynefenSite, so mixed items yield only the
     * sites, possibly none.
     */
    override fun invoke(items: List<Any>) = listener.onSuccess(items.filterIsInstance<CynefenSite>())
}

internal class RetrieveSiteAccessPointsErrorCallback(
    onAirSDK: CynefenSDKOnair,
    private val listener: IOnRetrieveSiteAccessPoints
) : (CynefenError) -> Unit {
    override fun invoke(error: CynefenError) = listener.onFailed(error)
}

internal class RetrieveSiteAccessPointsSuccessCallback(
    onAirSDK: CynefenSDKOnair,
    private val listener: IOnRetrieveSiteAccessPoints
) : (List<Any>) -> Unit {
    /**
     * Same narrowing as for sites, keeping only CynefenAccessPoint items.
     */
    override fun invoke(items: List<Any>) = listener.onSuccess(items.filterIsInstance<CynefenAccessPoint>())
}
