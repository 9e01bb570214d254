package com.cynefen.sdk.onair.repository

import com.cynefen.sdk.model.CynefenError
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSiteAccessPoints
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSitesListener
import com.cynefen.sdk.onair.model.CynefenAccessPoint
import com.cynefen.sdk.onair.model.CynefenSite

/**
 * The ApiAggregator callbacks of the paged retrievals: Initializer1 reports the error, Initializer2
 * the gathered items.
 */
internal class RetrieveSitesInitializer1(
    onAirSDK: CynefenSDKOnair,
    private val listener: IOnRetrieveSitesListener
) : (CynefenError) -> Unit {
    override fun invoke(error: CynefenError) = listener.onFailed(error)
}

internal class RetrieveSitesInitializer2(
    onAirSDK: CynefenSDKOnair,
    private val listener: IOnRetrieveSitesListener
) : (List<Any>) -> Unit {
    override fun invoke(items: List<Any>) = listener.onSuccess(items.filterIsInstance<CynefenSite>())
}

internal class RetrieveSiteAccessPointsInitializer1(
    onAirSDK: CynefenSDKOnair,
    private val listener: IOnRetrieveSiteAccessPoints
) : (CynefenError) -> Unit {
    override fun invoke(error: CynefenError) = listener.onFailed(error)
}

internal class RetrieveSiteAccessPointsInitializer2(
    onAirSDK: CynefenSDKOnair,
    private val listener: IOnRetrieveSiteAccessPoints
) : (List<Any>) -> Unit {
    override fun invoke(items: List<Any>) = listener.onSuccess(items.filterIsInstance<CynefenAccessPoint>())
}
