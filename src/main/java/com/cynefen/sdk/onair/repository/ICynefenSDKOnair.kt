/*
 * Declares what the On-Air client can do: refresh tokens, redeem and refresh passes, unlock access
 * points and control locks, page through sites and access points, configure control locks and
 * engage reader commands. Apart from redeemPass, refreshAccessTokenWithToken and
 * retrieveSDKLocallyStoredPasses, every call takes a CynefenTokens, and either of its tokens may
 * be null. No call returns a value.
 */
package com.cynefen.sdk.onair.repository

import com.cynefen.sdk.CynefenSDKInitializationException
import com.cynefen.sdk.interfaces.IOnCommunicateWithAccessPointListener
import com.cynefen.sdk.model.AccessPointPath
import com.cynefen.sdk.model.CynefenControlLockConfigRequestBody
import com.cynefen.sdk.model.CynefenControlLockUnlockRequestBody
import com.cynefen.sdk.model.CynefenControlLockUnlockStatusRequestBody
import com.cynefen.sdk.onair.interfaces.IOnControlLockConfigListener
import com.cynefen.sdk.onair.interfaces.IOnControlLockConfigSaveListener
import com.cynefen.sdk.onair.interfaces.IOnControlLockUnlockListener
import com.cynefen.sdk.onair.interfaces.IOnControlLockUnlockStatusListener
import com.cynefen.sdk.onair.interfaces.IOnGetCurrentAdministratorListener
import com.cynefen.sdk.onair.interfaces.IOnReaderCommandEngage
import com.cynefen.sdk.onair.interfaces.IOnReaderCommandGetList
import com.cynefen.sdk.onair.interfaces.IOnRedeemPassListener
import com.cynefen.sdk.onair.interfaces.IOnRetrieveAccessPoint
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSDKLocallyStoredPassesListener
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSiteAccessPoints
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSiteDetailsListener
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSitesListener
import com.cynefen.sdk.onair.interfaces.IonRefreshTokenListener
import com.cynefen.sdk.onair.model.CynefenTokens

/**
 * The On-Air client: passes, tokens, sites and access points, reader commands and control locks.
 * Every call answers through its listener.
 */
interface ICynefenSDKOnair {
    /**
     * Both strings are nullable. RefreshAccessTokenCallback treats an answer without an access
     * token as missing data, but a missing refresh token still yields a CynefenTokens.
     */
    fun refreshAccessTokenWithToken(token: String?, refreshToken: String?, listener: IonRefreshTokenListener)

    /**
     * redeemPass and refreshPass share IOnRedeemPassListener. RedeemPassCallback attaches the
     * credentials to the returned pass and, when useSDKStorage is set, stores it.
     */
    fun redeemPass(passId: String, passCode: String, listener: IOnRedeemPassListener)

    /**
     * This is the only method here that declares CynefenSDKInitializationException, so it can fail
     * by throwing before any listener is called.
     */
    @Throws(CynefenSDKInitializationException::class)
    fun unlockAccessPoint(
        tokens: CynefenTokens,
        accessPointPath: AccessPointPath,
        hasTrustedNetwork: Boolean,
        listener: IOnCommunicateWithAccessPointListener
    )

    /**
     * Takes no tokens. RedeemPassCallback adds passes to the SDK's store only when useSDKStorage
     * is set.
     */
    fun retrieveSDKLocallyStoredPasses(listener: IOnRetrieveSDKLocallyStoredPassesListener)

    fun refreshPass(cynefenTokens: CynefenTokens, listener: IOnRedeemPassListener)

    /**
     * The control-lock calls take the access point id as a String, while
     * retrieveAccessPointDetails takes an Int.
     */
    fun controlLockUnlock(
        tokens: CynefenTokens,
        accessPointId: String,
        body: CynefenControlLockUnlockRequestBody,
        listener: IOnControlLockUnlockListener
    )

    fun controlLockUnlockStatus(
        tokens: CynefenTokens,
        accessPointId: String,
        body: CynefenControlLockUnlockStatusRequestBody,
        listener: IOnControlLockUnlockStatusListener
    )

    /**
     * offset is where the page starts; the paged response echoes it back with pageSize and count.
     */
    fun retrieveSites(tokens: CynefenTokens, siteName: String, offset: Int, listener: IOnRetrieveSitesListener)

    fun retrieveSiteDetails(tokens: CynefenTokens, siteId: Int, listener: IOnRetrieveSiteDetailsListener)

    fun retrieveSiteAccessPoints(
        tokens: CynefenTokens,
        siteId: Int,
        accessPointName: String,
        offset: Int,
        listener: IOnRetrieveSiteAccessPoints
    )

    fun retrieveAccessPointDetails(tokens: CynefenTokens, accessPointId: Int, listener: IOnRetrieveAccessPoint)

    fun controlLockConfig(
        tokens: CynefenTokens,
        accessPointId: String,
        body: CynefenControlLockConfigRequestBody,
        listener: IOnControlLockConfigListener
    )

    /**
     * configResponse is a nullable String, not a CynefenControlLockConfigResponse object.
     */
    fun controlLockConfigSave(
        tokens: CynefenTokens,
        accessPointId: String,
        configResponse: String?,
        listener: IOnControlLockConfigSaveListener
    )

    fun getCurrentAdministrator(tokens: CynefenTokens, listener: IOnGetCurrentAdministratorListener)

    fun engageReaderCommand(
        tokens: CynefenTokens,
        accessPointPath: AccessPointPath,
        option: String,
        listener: IOnReaderCommandEngage
    )

    /**
     * The ids come as a Set, so an id given twice is requested only once.
     */
    fun getReaderCommands(tokens: CynefenTokens, accessPointIds: Set<String>, listener: IOnReaderCommandGetList)
}
