/*
 * Turns Retrofit outcomes into listener calls. OnairCallback separates success from failure, and
 * each subclass either checks the body before building the listener's result or, through
 * BodyCallback, forwards the body unchanged. Each callback sends failures to one function given at
 * construction, usually the listener's onFailed. UnlockAccessPointCallback instead wraps the error
 * in a FAILED CynefenResult. RedeemPassCallback is the only one that changes the returned object
 * and may store it through onAir.addPass.
 */
package com.cynefen.sdk.onair.repository

import com.cynefen.sdk.CynefenSDK
import com.cynefen.sdk.enums.AccessPointCommunicationState
import com.cynefen.sdk.interfaces.IOnCommunicateWithAccessPointListener
import com.cynefen.sdk.model.AccessPointPath
import com.cynefen.sdk.model.CynefenError
import com.cynefen.sdk.model.CynefenResult
import com.cynefen.sdk.onair.CynefenOnairErrors
import com.cynefen.sdk.onair.interfaces.IOnControlLockConfigListener
import com.cynefen.sdk.onair.interfaces.IOnControlLockConfigSaveListener
import com.cynefen.sdk.onair.interfaces.IOnControlLockUnlockListener
import com.cynefen.sdk.onair.interfaces.IOnControlLockUnlockStatusListener
import com.cynefen.sdk.onair.interfaces.IOnGetCurrentAdministratorListener
import com.cynefen.sdk.onair.interfaces.IOnReaderCommandEngage
import com.cynefen.sdk.onair.interfaces.IOnReaderCommandGetList
import com.cynefen.sdk.onair.interfaces.IOnRedeemPassListener
import com.cynefen.sdk.onair.interfaces.IOnRetrieveAccessPoint
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSiteDetailsListener
import com.cynefen.sdk.onair.interfaces.IonRefreshTokenListener
import com.cynefen.sdk.onair.model.CynefenAccessPoint
import com.cynefen.sdk.onair.model.CynefenAuthenticateResponse
import com.cynefen.sdk.onair.model.CynefenControlLockAuthenticationResponse
import com.cynefen.sdk.onair.model.CynefenControlLockConfigResponse
import com.cynefen.sdk.onair.model.CynefenListReaderCommandResponse
import com.cynefen.sdk.onair.model.CynefenOnairAdministrator
import com.cynefen.sdk.onair.model.CynefenOnairPass
import com.cynefen.sdk.onair.model.CynefenOnairPassCredentials
import com.cynefen.sdk.onair.model.CynefenSite
import com.cynefen.sdk.onair.model.CynefenTokens
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The Retrofit callbacks of CynefenSDKOnair. A non-2xx answer fails with the server's error
 * (CynefenSDKOnair.getCynefenAPIErrorResponse); a transport failure with -3001, or with the
 * authenticator's code when the access token could not be refreshed.
 */
internal abstract class OnairCallback<T>(
    private val onAir: CynefenSDKOnair,
    private val onFailed: (CynefenError) -> Unit
) : Callback<T> {
    /**
     * Called only for 2xx answers. body is null for Void responses and for an empty answer, so
     * each override must handle null.
     */
    abstract fun onSuccess(body: T?)

    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.isSuccessful) {
            onSuccess(response.body())
        } else {
            // Parsing the error body needs the client, which is why every subclass passes onAir up
            // even when it keeps no reference to it.
            onFailed(onAir.getCynefenAPIErrorResponse(response))
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        onFailed(
            if (t is AuthenticationException) {
                CynefenError(errorMessage = t.message, errorCode = t.errorCode)
            } else {
                // localizedMessage can be null, and then the error carries no message.
                CynefenError(errorMessage = t.localizedMessage, errorCode = -3001)
            }
        )
    }
}

/**
 * A callback that hands the answer's body, as it came, to the listener.
 */
internal open class BodyCallback<T>(
    onAir: CynefenSDKOnair,
    onFailed: (CynefenError) -> Unit,
    private val onBody: (T?) -> Unit
) : OnairCallback<T>(onAir, onFailed) {
    /**
     * The lambda gets the possibly null body. The Void subclasses ignore it and call the
     * listener's no-argument onSuccess.
     */
    override fun onSuccess(body: T?) = onBody(body)
}

/**
 * Passes the token pair to IOnAuthenticationListener. A null body and a null or empty access token
 * count alike as missing data; a null refresh token is passed on as is.
 */
internal class AuthenticateCallback(
    private val listener: CynefenSDKOnair.IOnAuthenticationListener,
    onAir: CynefenSDKOnair
) : OnairCallback<CynefenAuthenticateResponse>(onAir, listener::onFailed) {
    override fun onSuccess(body: CynefenAuthenticateResponse?) {
        val accessToken = body?.accessToken
        if (accessToken.isNullOrEmpty()) {
            listener.onFailed(CynefenOnairErrors.getOnAirAuthenticationMissingData())
        } else {
            listener.onSuccess(accessToken, body.refreshToken)
        }
    }
}

internal class RefreshAccessTokenCallback(
    private val listener: IonRefreshTokenListener,
    onAir: CynefenSDKOnair
) : OnairCallback<CynefenAuthenticateResponse>(onAir, listener::onFailed) {
    override fun onSuccess(body: CynefenAuthenticateResponse?) {
        // The !! below cannot throw: reaching the else branch needs a non-empty access token,
        // which needs a non-null body.
        if (body?.accessToken.isNullOrEmpty()) {
            listener.onFailed(CynefenOnairErrors.getOnAirAuthenticationMissingData())
        } else {
            listener.onSuccess(CynefenTokens(body!!.accessToken, body.refreshToken))
        }
    }
}

/**
 * Attaches the credentials the pass was redeemed with and, when the SDK stores passes, stores it.
 */
internal class RedeemPassCallback(
    private val userId: String?,
    private val accessToken: String,
    private val refreshToken: String?,
    private val onAir: CynefenSDKOnair,
    private val listener: IOnRedeemPassListener
) : OnairCallback<CynefenOnairPass>(onAir, listener::onFailed) {
    override fun onSuccess(body: CynefenOnairPass?) {
        // A null body gets its own missing-pass error, and the early return keeps storage and
        // onSuccess from running.
        if (body == null) {
            listener.onFailed(CynefenOnairErrors.getOnAirRedeemPassMissingPass())
            return
        }
        // The credentials are set before addPass and onSuccess see the pass. For example, a redeem
        // with access token A and no refresh token gives CynefenTokens(A, null).
        body.cynefenOnairPassCredentials =
            CynefenOnairPassCredentials(userId, CynefenTokens(accessToken, refreshToken))
        // The configuration is read from the CynefenSDK singleton when the answer arrives, not
        // when the callback was built.
        if (CynefenSDK.getInstance().cynefenConfiguration.useSDKStorage) {
            onAir.addPass(body.passId, body)
        }
        listener.onSuccess(body)
    }
}

/**
 * Both outcomes go through the listener's single onResult and carry accessPointPath, so the
 * listener can tell which access point answered. Failures are FAILED with the error; success is
 * SUCCESS with no error.
 */
internal class UnlockAccessPointCallback(
    private val listener: IOnCommunicateWithAccessPointListener,
    private val accessPointPath: AccessPointPath,
    onAir: CynefenSDKOnair
) : OnairCallback<Void>(onAir, { error ->
    listener.onResult(CynefenResult(AccessPointCommunicationState.FAILED, accessPointPath, error))
}) {
    override fun onSuccess(body: Void?) {
        listener.onResult(CynefenResult(AccessPointCommunicationState.SUCCESS, accessPointPath))
    }
}

internal class ControlLockUnlockCallback(
    private val listener: IOnControlLockUnlockListener,
    onAir: CynefenSDKOnair
) : OnairCallback<CynefenControlLockAuthenticationResponse>(onAir, listener::onFailed) {
    override fun onSuccess(body: CynefenControlLockAuthenticationResponse?) {
        // A null body is reported with the authentication missing-data error, not an error
        // specific to control locks.
        if (body == null) {
            listener.onFailed(CynefenOnairErrors.getOnAirAuthenticationMissingData())
        } else {
            listener.onSuccess(body)
        }
    }
}

/**
 * Any 2xx answer calls the listener's no-argument onSuccess; the Void body holds nothing to
 * forward.
 */
internal class ControlLockUnlockStatusCallback(
    listener: IOnControlLockUnlockStatusListener,
    onAir: CynefenSDKOnair
) : BodyCallback<Void>(onAir, listener::onFailed, { listener.onSuccess() })

/**
 * The body is forwarded as is, so a 2xx answer with an empty body reaches the listener as null.
 */
internal class RetrieveSiteDetailsCallback(
    listener: IOnRetrieveSiteDetailsListener,
    onAir: CynefenSDKOnair
) : BodyCallback<CynefenSite>(onAir, listener::onFailed, listener::onSuccess)

internal class RetrieveAccessPointDetailsCallback(
    listener: IOnRetrieveAccessPoint,
    onAir: CynefenSDKOnair
) : BodyCallback<CynefenAccessPoint>(onAir, listener::onFailed, listener::onSuccess)

/**
 * Like the other forwarding callbacks, a null body is passed on without a missing-data check.
 */
internal class ControlLockConfigCallback(
    listener: IOnControlLockConfigListener,
    onAir: CynefenSDKOnair
) : BodyCallback<CynefenControlLockConfigResponse>(onAir, listener::onFailed, listener::onSuccess)

internal class ControlLockConfigSaveCallback(
    listener: IOnControlLockConfigSaveListener,
    onAir: CynefenSDKOnair
) : BodyCallback<Void>(onAir, listener::onFailed, { listener.onSuccess() })

internal class GetCurrentAdministratorCallback(
    listener: IOnGetCurrentAdministratorListener,
    onAir: CynefenSDKOnair
) : BodyCallback<CynefenOnairAdministrator>(onAir, listener::onFailed, listener::onSuccess)

/**
 * Only the status decides the outcome; the Void body holds nothing to forward.
 */
internal class EngageReaderCommandCallback(
    listener: IOnReaderCommandEngage,
    onAir: CynefenSDKOnair
) : BodyCallback<Void>(onAir, listener::onFailed, { listener.onSuccess() })

/**
 * A null body or null data list becomes an empty list, so the listener never receives null.
 */
internal class GetReaderCommandsCallback(
    listener: IOnReaderCommandGetList,
    onAir: CynefenSDKOnair
) : BodyCallback<CynefenListReaderCommandResponse>(onAir, listener::onFailed, { listener.onSuccess(it?.data ?: listOf()) })
