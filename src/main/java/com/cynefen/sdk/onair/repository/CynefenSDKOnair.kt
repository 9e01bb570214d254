package com.cynefen.sdk.onair.repository

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.text.TextUtils
import android.util.Base64
import androidx.core.content.ContextCompat
import com.cynefen.sdk.Constants
import com.cynefen.sdk.CynefenErrors
import com.cynefen.sdk.CynefenSDK
import com.cynefen.sdk.CynefenSDKInitializationException
import com.cynefen.sdk.CynefenSharedPreferences
import com.cynefen.sdk.enums.AccessPointCommunicationState
import com.cynefen.sdk.interfaces.IOnCommunicateWithAccessPointListener
import com.cynefen.sdk.model.AccessPointPath
import com.cynefen.sdk.model.CynefenControlLockConfigRequestBody
import com.cynefen.sdk.model.CynefenControlLockUnlockRequestBody
import com.cynefen.sdk.model.CynefenControlLockUnlockStatusRequestBody
import com.cynefen.sdk.model.CynefenError
import com.cynefen.sdk.model.CynefenResult
import com.cynefen.sdk.onair.ApiAggregator
import com.cynefen.sdk.onair.CynefenOnair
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
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSDKLocallyStoredPassesListener
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSiteAccessPoints
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSiteDetailsListener
import com.cynefen.sdk.onair.interfaces.IOnRetrieveSitesListener
import com.cynefen.sdk.onair.interfaces.IonRefreshTokenListener
import com.cynefen.sdk.onair.model.CynefenAccessPoint
import com.cynefen.sdk.onair.model.CynefenAuthenticateResponse
import com.cynefen.sdk.onair.model.CynefenControlLockAuthenticationResponse
import com.cynefen.sdk.onair.model.CynefenControlLockConfigResponse
import com.cynefen.sdk.onair.model.CynefenControlLockConfigSaveRequestBody
import com.cynefen.sdk.onair.model.CynefenJWTToken
import com.cynefen.sdk.onair.model.CynefenListReaderCommandResponse
import com.cynefen.sdk.onair.model.CynefenOnairAdministrator
import com.cynefen.sdk.onair.model.CynefenOnairPass
import com.cynefen.sdk.onair.model.CynefenOnairPassCredentials
import com.cynefen.sdk.onair.model.CynefenSite
import com.cynefen.sdk.onair.model.CynefenSiteAccessPointsRetrievalResponse
import com.cynefen.sdk.onair.model.CynefenSitesRetrievalResponse
import com.cynefen.sdk.onair.model.CynefenTokens
import com.cynefen.sdk.onair.model.CynefenUnlockAccessPointRequestBody
import com.cynefen.sdk.onair.model.EngageReaderCommandRequestBody
import com.cynefen.sdk.onair.model.ProximityData
import com.cynefen.sdk.onair.model.WifiData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.MalformedURLException
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Route
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

internal class CynefenSDKOnair private constructor() : ICynefenSDKOnair {
    private var onTokenRefresh: ((String, String) -> String?)? = null
    private val filterFormat = "name__eq:"
    private val accessPointsAggregator = ApiAggregator()

    /**
     * Get Onair Auth Service instance with BASE URL
     *
     * @return Onair Service instance
     */
    @Throws(CynefenSDKInitializationException::class)
    private fun getCynefenOnairAuthServiceInstance(): ICynefenOnairAuthService {
        // Both the base URL and the credentials come from the CynefenSDK configuration, so the SDK
        // must be initialized before any auth call.
        if (CynefenSDK.getInstance().context == null) {
            throw CynefenSDKInitializationException("CynefenSDK was not initialized. Please call CynefenSDK.getInstance().init()")
        }

        val okHttpClient = okHttpClientBuilderWithTimeout().build()

        val retrofitInstance = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(
                (
                    CynefenSDK.getInstance().cynefenConfiguration.authUrl
                        ?: getCynefenAuthApiURL()
                    )
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        // onTokenRefresh is refreshed from the configuration every time an auth or API service is
        // built. A configuration change is only picked up on the next build.
        onTokenRefresh = CynefenSDK.getInstance().cynefenConfiguration.onTokenRefresh

        return retrofitInstance.create(ICynefenOnairAuthService::class.java)
    }

    /**
     * Creates an OkHttpClientBuilder with predefined timeout values.
     *
     * The timeout values are set as follows:
     * - Connect Timeout: 60 seconds
     * - Write Timeout: 60 seconds
     * - Read Timeout: 60 seconds
     *
     * @return OkHttpClient.Builder with the predefined timeout values
     */
    private fun okHttpClientBuilderWithTimeout(): OkHttpClient.Builder =
        OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)

    /**
     * Authenticate with Cynefen On-Air server
     *
     * @param passId The email address connected with the credential.
     * @param passCode Pass code of the pass.
     * @param listener Interface Callback to get response on Success, Error on Failure.
     */
    private fun authenticate(
        passId: String,
        passCode: String,
        listener: IOnAuthenticationListener
    ) {
        // The token request uses HTTP Basic credentials built from clientId:clientSecret, with
        // grant type "invitation". The pass id is sent as the "email" query parameter.
        val base64Secret = getBase64Secret()
        getCynefenOnairAuthServiceInstance()
            .authenticate(
                base64Secret,
                "invitation",
                passId,
                passCode
            )
            .enqueue(AuthenticateCallback(listener, this))
    }

    override fun refreshAccessTokenWithToken(
        token: String?,
        refreshToken: String?,
        listener: IonRefreshTokenListener
    ) {
        // The caller's token string is sent unchanged as the Authorization header. It must already
        // include its scheme, for example the "Basic ..." value that getBase64Secret produces.
        getCynefenOnairAuthServiceInstance()
            .refreshToken(token, "refresh_token", refreshToken)
            .enqueue(RefreshAccessTokenCallback(listener, this))
    }

    override fun redeemPass(
        passId: String,
        passCode: String,
        listener: IOnRedeemPassListener
    ) {
        authenticate(
            passId = passId,
            passCode = passCode,
            listener = object : IOnAuthenticationListener {
                override fun onSuccess(
                    accessToken: String,
                    refreshToken: String?
                ) {
                    // The user id is read from the refresh token's JWT payload. When no refresh
                    // token was issued the user id is null, and it is still passed on to
                    // RedeemPassCallback.
                    val jwtToken = if (null != refreshToken) {
                        decodeRefreshToken(refreshToken)
                    } else {
                        null
                    }
                    val userId = jwtToken?.userId

                    getCynefenOnairApiServiceInstance(
                        CynefenTokens(
                            accessToken,
                            refreshToken
                        )
                    )
                        .refreshPass("Bearer $accessToken", passId, passCode)
                        .enqueue(
                            RedeemPassCallback(
                                userId,
                                accessToken,
                                refreshToken,
                                this@CynefenSDKOnair,
                                listener
                            )
                        )
                }

                override fun onFailed(error: CynefenError) {
                    listener.onFailed(error)
                }
            }
        )
    }

    /**
     * Get Onair Api Service instance with BASE URL
     *
     * @return Onair Service instance
     */
    private fun getCynefenOnairApiServiceInstance(tokens: CynefenTokens): ICynefenOnairApiService {
        // A new client and service are built for every call. Each one gets a TokenAuthenticator
        // bound to the tokens passed in, so a 401 is refreshed against those exact tokens.
        onTokenRefresh = CynefenSDK.getInstance().cynefenConfiguration.onTokenRefresh
        val okHttpClient: OkHttpClient = okHttpClientBuilderWithTimeout()
            .authenticator(
                TokenAuthenticator(
                    tokens = tokens
                )
            )
            .build()

        val retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(
                (
                    CynefenSDK.getInstance().cynefenConfiguration.apiUrl
                        ?: getCynefenApiURL()
                    )
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(ICynefenOnairApiService::class.java)
    }

    @Throws(CynefenSDKInitializationException::class)
    override fun unlockAccessPoint(
        tokens: CynefenTokens,
        accessPointPath: AccessPointPath,
        hasTrustedNetwork: Boolean,
        listener: IOnCommunicateWithAccessPointListener
    ) {
        // Wi-Fi proximity data is gathered only for trusted-network access points. Otherwise an
        // empty Wi-Fi list is sent in the request body.
        val proximityData: ProximityData = if (hasTrustedNetwork) {
            // Reading scan results needs ACCESS_FINE_LOCATION. Without it the unlock is reported
            // as FAILED with -3010 and no request is made.
            if (
                ContextCompat.checkSelfPermission(
                    CynefenSDK.getInstance().context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                listener.onResult(
                    CynefenResult(
                        AccessPointCommunicationState.FAILED,
                        accessPointPath,
                        CynefenError(
                            errorMessage = "Location permission is not granted",
                            errorCode = -3010
                        )
                    )
                )
                return
            } else {
                ProximityData(
                    wifi = getWifiDetails()
                )
            }
        } else {
            ProximityData(
                wifi = listOf()
            )
        }

        val cynefenOnairApiService = getCynefenOnairApiServiceInstance(tokens)

        val call: Call<Void> = cynefenOnairApiService.unlockAccessPoint(
            authToken = "Bearer ${tokens.accessToken}",
            accessPointId = accessPointPath.accessPointId,
            requestBody = CynefenUnlockAccessPointRequestBody(
                accessPointPath.passId,
                proximityData
            )
        )

        // Listener: Communicating with the Access Point
        listener.onResult(
            CynefenResult(
                AccessPointCommunicationState.COMMUNICATING,
                accessPointPath
            )
        )
        // Call the API asynchronously
        call.enqueue(UnlockAccessPointCallback(listener, accessPointPath, this))
    }

    private fun listenForWifiScanResults() {
        val context = CynefenSDK.getInstance().context
        val wifiManager = context
            .applicationContext
            .getSystemService(Context.WIFI_SERVICE) as WifiManager
        context.registerReceiver(
            WifiScanResultsReceiver(),
            IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        )
        // Scan completion is delivered through the broadcast registered above.
        wifiManager.startScan()
    }

    @SuppressLint("MissingPermission")
    @Throws(CynefenSDKInitializationException::class)
    private fun getWifiDetails(): List<WifiData> {
        val context = CynefenSDK.getInstance().context

        if (context == null) {
            throw CynefenSDKInitializationException("CynefenSDK was not initialized. Please call CynefenSDK.getInstance().init()")
        }

        val wifiDetailsList: MutableList<WifiData> = ArrayList()

        val connectivityManager = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

        if (VERSION.SDK_INT <= VERSION_CODES.P) {
            listenForWifiScanResults()
        }

        val network = connectivityManager?.activeNetwork
        val networkCapabilities = connectivityManager?.getNetworkCapabilities(network)

        // Scan results are included only when the active network uses Wi-Fi transport.
        if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            val wifiManager = context
                .getSystemService(Context.WIFI_SERVICE) as WifiManager

            // A missing BSSID becomes "". Then no scan result compares equal to it, and every
            // entry is marked not connected.
            val currentConnectedWifi = wifiManager.connectionInfo.bssid ?: ""

            val wifiList: MutableList<ScanResult?> = wifiManager.scanResults

            wifiList.forEach {
                if (it != null) {
                    wifiDetailsList.add(
                        WifiData(
                            isConnected = currentConnectedWifi.equals(it.BSSID),
                            ssid = it.SSID,
                            bssid = it.BSSID,
                            capabilities = it.capabilities,
                            frequency = it.frequency,
                            rssi = it.level
                        )
                    )
                }
            }
        } else {
            // When not on Wi-Fi, one placeholder entry with empty strings and zero frequency and
            // rssi is returned. So the list is never empty here.
            wifiDetailsList.add(
                WifiData(
                    isConnected = false,
                    ssid = "",
                    bssid = "",
                    capabilities = "",
                    frequency = 0,
                    rssi = 0
                )
            )
        }

        return wifiDetailsList
    }

    override fun retrieveSDKLocallyStoredPasses(listener: IOnRetrieveSDKLocallyStoredPassesListener) {
        // When storage is on, a missing saved map is reported as an empty map rather than null.
        if (CynefenSDK.getInstance().cynefenConfiguration.useSDKStorage) {
            val passes = getPasses()
            if (passes != null) {
                listener.onSuccess(passes)
            } else {
                listener.onSuccess(LinkedHashMap())
            }
        } else {
            // When SDK storage is off, this fails rather than returning an empty result.
            listener.onFailed(CynefenErrors.getSdkNotConfiguredForLocalStorage())
        }
    }

    @Suppress("DEPRECATION")
    override fun refreshPass(
        cynefenTokens: CynefenTokens,
        listener: IOnRedeemPassListener
    ) {
        val accessToken = cynefenTokens.accessToken
        val authToken = "Bearer $accessToken"

        getCynefenOnairApiServiceInstance(cynefenTokens)
            .refreshPass(authToken)
            .enqueue(
                object : Callback<CynefenOnairPass> {
                    override fun onResponse(
                        call: Call<CynefenOnairPass>,
                        response: Response<CynefenOnairPass>
                    ) {
                        if (response.isSuccessful) {
                            response.body()?.let { pass ->
                                try {
                                    // A refresh token that cannot be decoded throws here. The
                                    // catch below reports that as a missing pass, so the listener
                                    // never sees the raw exception.
                                    val userId = decodeRefreshToken(cynefenTokens.refreshToken).userId

                                    // When SDK storage is on, the pass keeps the access token
                                    // already stored for the same passId, and only the refresh
                                    // token comes from cynefenTokens. It falls back to the current
                                    // access token when no stored pass matches.
                                    if (CynefenSDK.getInstance().cynefenConfiguration.useSDKStorage) {
                                        // Get locally stored access token
                                        val storedAccessToken = getLocallyStoredPasses().values.find {
                                            it.passId == pass.passId
                                        }?.cynefenOnairPassCredentials?.tokens?.accessToken ?: accessToken
                                        // Refresh the pass
                                        pass.cynefenOnairPassCredentials = CynefenOnairPassCredentials(
                                            userId,
                                            CynefenTokens(storedAccessToken, cynefenTokens.refreshToken)
                                        )
                                        addPass(pass.passId, pass)
                                    } else {
                                        pass.cynefenOnairPassCredentials = CynefenOnairPassCredentials(
                                            userId,
                                            CynefenTokens(accessToken, cynefenTokens.refreshToken)
                                        )
                                    }

                                    // The pass is delivered only after its credentials have been
                                    // attached and, when storage is on, persisted.
                                    listener.onSuccess(pass)
                                } catch (e: Exception) {
                                    listener.onFailed(CynefenOnairErrors.getOnAirRedeemPassMissingPass())
                                }
                            } ?: run {
                                listener.onFailed(CynefenOnairErrors.getOnAirRedeemPassMissingPass())
                            }
                        } else {
                            // A server answer equal to the invalid-pass error is reported as
                            // success with a null pass. When SDK storage is on, the stored pass
                            // matched by this access token is removed first.
                            if (getCynefenAPIErrorResponse(response) == CynefenOnairErrors.getOnAirInvalidPass()) {
                                if (CynefenSDK.getInstance().cynefenConfiguration.useSDKStorage) {
                                    accessToken?.let {
                                        getPassByAccessToken(accessToken)?.let {
                                            removePass(it.passId)
                                        }
                                    }
                                }
                                // Success with null tells the caller the pass is no longer valid,
                                // without treating it as a failure.
                                listener.onSuccess(null)
                            } else {
                                listener.onFailed(getCynefenAPIErrorResponse(response))
                            }
                        }
                    }

                    override fun onFailure(call: Call<CynefenOnairPass>, t: Throwable) {
                        listener.onFailed(
                            CynefenError(
                                errorMessage = t.localizedMessage,
                                errorCode = -3001
                            )
                        )
                    }
                }
            )
    }

    /**
     * Control the lock for an access point.
     * Use this endpoint to control the wireless lock for the access point.
     *
     * @param tokens         Cynefen tokens
     * @param accessPointId  The ID of the access point associated with the pass.
     * @param body           [CynefenControlLockUnlockRequestBody]
     * @param listener       [IOnControlLockUnlockListener]
     */
    override fun controlLockUnlock(
        tokens: CynefenTokens,
        accessPointId: String,
        body: CynefenControlLockUnlockRequestBody,
        listener: IOnControlLockUnlockListener
    ) {
        getCynefenOnairApiServiceInstance(tokens)
            .controlLockUnlock(
                authToken = "Bearer ${tokens.accessToken}",
                accessPointId = accessPointId,
                requestBody = body
            )
            .enqueue(ControlLockUnlockCallback(listener, this))
    }

    /**
     * Fetch the status of a control lock unlock command.
     * Useful when control lock returns a status_message of COMMUNICATING.
     * You can use this to poll for the status of a control lock unlock command that was previously issued.
     *
     * @param tokens         Cynefen tokens
     * @param accessPointId  The ID of the access point associated with the pass.
     * @param body           [CynefenControlLockUnlockStatusRequestBody]
     * @param listener       [IOnControlLockUnlockStatusListener].
     */
    override fun controlLockUnlockStatus(
        tokens: CynefenTokens,
        accessPointId: String,
        body: CynefenControlLockUnlockStatusRequestBody,
        listener: IOnControlLockUnlockStatusListener
    ) {
        getCynefenOnairApiServiceInstance(tokens)
            .controlLockUnlockStatus(
                authToken = "Bearer ${tokens.accessToken}",
                accessPointId = accessPointId,
                requestBody = body
            )
            .enqueue(ControlLockUnlockStatusCallback(listener, this))
    }

    /**
     * Response handler for retrieving sites.
     */
    private val sitesAggregator = ApiAggregator()

    /**
     * Retrieve sites.
     *
     * @param tokens   Cynefen tokens
     * @param siteName  Site name filter
     * @param offset    Offset filter
     * @param listener  [IOnRetrieveSitesListener]
     */
    override fun retrieveSites(
        tokens: CynefenTokens,
        siteName: String,
        offset: Int,
        listener: IOnRetrieveSitesListener
    ) {
        // An empty name sends no filter. Otherwise the filter is filterFormat plus the name, for
        // example "Lobby" becomes "name__eq:Lobby".
        val call = if (siteName.isEmpty()) {
            getCynefenOnairApiServiceInstance(tokens)
                .retrieveSites(
                    authToken = "Bearer ${tokens.accessToken}",
                    offset = offset
                )
        } else {
            getCynefenOnairApiServiceInstance(tokens)
                .retrieveSites(
                    authToken = "Bearer ${tokens.accessToken}",
                    offset = offset,
                    siteName = "$filterFormat$siteName"
                )
        }

        try {
            call.enqueue(
                object : Callback<CynefenSitesRetrievalResponse> {
                    override fun onResponse(
                        call: Call<CynefenSitesRetrievalResponse>,
                        response: Response<CynefenSitesRetrievalResponse>
                    ) {
                        // handle the response here
                        val isInitialApiCall = (offset == 0)

                        // The aggregator is reset only on the first page. The follow-up pages
                        // started below carry a non-zero offset, so they add to this same
                        // collection run instead of starting a new one.
                        if (isInitialApiCall) {
                            sitesAggregator.initialize(
                                errorCb = RetrieveSitesErrorCallback(
                                    onAirSDK = this@CynefenSDKOnair,
                                    listener = listener
                                ),
                                successfulCb = RetrieveSitesSuccessCallback(
                                    onAirSDK = this@CynefenSDKOnair,
                                    listener = listener
                                )
                            )
                        }

                        if (response.isSuccessful) {
                            if (response.body() != null) {
                                if (isInitialApiCall) {
                                    // Calculate the target's value
                                    val targetVal: Int? =
                                        response.body()?.pageSize?.let { pageSize ->
                                            response.body()?.count?.div(pageSize)
                                        }
                                    sitesAggregator.setTarget(targetVal ?: 0)

                                    if (targetVal != null) {
                                        // All follow-up pages are requested at once, without
                                        // waiting for each other. Their responses can arrive in
                                        // any order, and each one passes its data to doneApiCall.
                                        for (i in 1..targetVal) {
                                            // newOffset = pageSize * i + the first page's offset.
                                            // With pageSize 20, i runs 1..2 and gives offsets 20
                                            // and 40.
                                            val newOffset =
                                                (
                                                    (
                                                        response.body()
                                                            ?.pageSize?.times(i)
                                                        )
                                                        ?.plus(
                                                            response.body()?.offset ?: 0
                                                        )
                                                    )
                                            if (newOffset != null) {
                                                retrieveSites(
                                                    tokens = tokens,
                                                    siteName = siteName,
                                                    offset = newOffset,
                                                    listener = listener
                                                )
                                            }
                                        }
                                    }
                                }
                                // Every page, including the first, hands its items to the
                                // aggregator. The aggregator decides when the target has been
                                // reached and then calls the success callback.
                                response.body()?.data?.let { sites ->
                                    sitesAggregator.doneApiCall(sites.toMutableList())
                                }
                            } else {
                                // A successful response with no body is reported through the
                                // aggregator as a missing-sites error.
                                sitesAggregator.setError(
                                    CynefenOnairErrors.getOnAirSiteRetrievalMissingSites()
                                )
                            }
                        } else {
                            sitesAggregator.setError(getCynefenAPIErrorResponse(response))
                        }
                    }

                    // Transport failures go straight to the listener. They do not go through
                    // sitesAggregator.
                    override fun onFailure(call: Call<CynefenSitesRetrievalResponse>, t: Throwable) {
                        listener.onFailed(
                            CynefenError(
                                errorMessage = t.localizedMessage,
                                errorCode = -3001
                            )
                        )
                    }
                }
            )
        } catch (e: AuthenticationException) {
            listener.onFailed(error = CynefenError(errorMessage = e.message, errorCode = e.errorCode))
        }
    }

    /**
     * Retrieve site details.
     *
     * @param tokens   Cynefen tokens
     * @param siteId   The ID of the site.
     * @param listener  [IOnRetrieveSiteDetailsListener]
     */
    override fun retrieveSiteDetails(
        tokens: CynefenTokens,
        siteId: Int,
        listener: IOnRetrieveSiteDetailsListener
    ) {
        val call = getCynefenOnairApiServiceInstance(tokens)
            .retrieveSiteDetails(
                authToken = "Bearer ${tokens.accessToken}",
                siteId = siteId
            )
        call.enqueue(
            RetrieveSiteDetailsCallback(listener, this)
        )
    }

    /**
     * Retrieve site access points.
     *
     * @param tokens   Cynefen tokens
     * @param accessPointName  AccessPoint name filter
     * @param offset    Offset filter
     * @param listener  [IOnRetrieveSiteAccessPoints]
     */
    override fun retrieveSiteAccessPoints(
        tokens: CynefenTokens,
        siteId: Int,
        accessPointName: String,
        offset: Int,
        listener: IOnRetrieveSiteAccessPoints
    ) {
        // An empty name sends no filter. Otherwise the name is prefixed with filterFormat.
        val call = if (accessPointName.isEmpty()) {
            getCynefenOnairApiServiceInstance(tokens)
                .retrieveSiteAccessPoints(
                    authToken = "Bearer ${tokens.accessToken}",
                    siteId = siteId,
                    offset = offset
                )
        } else {
            getCynefenOnairApiServiceInstance(tokens)
                .retrieveSiteAccessPoints(
                    authToken = "Bearer ${tokens.accessToken}",
                    siteId = siteId,
                    offset = offset,
                    accessPointName = "$filterFormat$accessPointName"
                )
        }

        call
            .enqueue(
                object : Callback<CynefenSiteAccessPointsRetrievalResponse> {
                    override fun onResponse(
                        call: Call<CynefenSiteAccessPointsRetrievalResponse>,
                        response: Response<CynefenSiteAccessPointsRetrievalResponse>
                    ) {
                        // handle the response here
                        val isInitialApiCall = (offset == 0)

                        if (isInitialApiCall) {
                            accessPointsAggregator.initialize(
                                errorCb = RetrieveSiteAccessPointsErrorCallback(
                                    onAirSDK = this@CynefenSDKOnair,
                                    listener = listener
                                ),
                                successfulCb = RetrieveSiteAccessPointsSuccessCallback(
                                    onAirSDK = this@CynefenSDKOnair,
                                    listener = listener
                                )
                            )
                        }

                        if (response.isSuccessful) {
                            if (response.body() != null) {
                                if (isInitialApiCall) {
                                    // Calculate the target's value
                                    val targetVal: Int? =
                                        response.body()?.pageSize?.let { pageSize ->
                                            response.body()?.count?.div(pageSize)
                                        }
                                    accessPointsAggregator.setTarget(targetVal ?: 0)

                                    if (targetVal != null) {
                                        for (i in 1..targetVal) {
                                            val newOffset =
                                                (
                                                    (
                                                        response.body()
                                                            ?.pageSize?.times(i)
                                                        )
                                                        ?.plus(
                                                            response.body()?.offset ?: 0
                                                        )
                                                    )
                                            if (newOffset != null) {
                                                retrieveSiteAccessPoints(
                                                    tokens = tokens,
                                                    siteId = siteId,
                                                    accessPointName = accessPointName,
                                                    offset = newOffset,
                                                    listener = listener
                                                )
                                            }
                                        }
                                    }
                                }
                                response.body()?.data?.let { accessPoints ->
                                    accessPointsAggregator.doneApiCall(accessPoints.toMutableList())
                                }
                            } else {
                                // A successful response with no body is reported through the
                                // aggregator as a missing-site error.
                                accessPointsAggregator.setError(
                                    CynefenOnairErrors.getOnAirSiteAccessPointsRetrievalMissingSite()
                                )
                            }
                        } else {
                            accessPointsAggregator.setError(getCynefenAPIErrorResponse(response))
                        }
                    }

                    // Transport failures go straight to the listener. They do not go through
                    // accessPointsAggregator.
                    override fun onFailure(
                        call: Call<CynefenSiteAccessPointsRetrievalResponse>,
                        t: Throwable
                    ) {
                        listener.onFailed(
                            CynefenError(
                                errorMessage = t.localizedMessage,
                                errorCode = -3001
                            )
                        )
                    }
                }
            )
    }

    /**
     * Retrieve access point details.
     *
     * @param tokens   Cynefen tokens
     * @param accessPointId  The ID of the access point.
     * @param listener  [IOnRetrieveAccessPoint]
     */
    override fun retrieveAccessPointDetails(
        tokens: CynefenTokens,
        accessPointId: Int,
        listener: IOnRetrieveAccessPoint
    ) {
        val call = getCynefenOnairApiServiceInstance(tokens)
            .retrieveAccessPointDetails(
                authToken = "Bearer ${tokens.accessToken}",
                accessPointId = accessPointId
            )
        call.enqueue(
            RetrieveAccessPointDetailsCallback(listener, this)
        )
    }

    /**
     * Configure the lock for an access point.
     *
     * @param tokens   Cynefen tokens
     * @param accessPointId  The ID of the access point associated with the pass.
     * @param listener  [IOnControlLockConfigListener]
     */
    override fun controlLockConfig(
        tokens: CynefenTokens,
        accessPointId: String,
        body: CynefenControlLockConfigRequestBody,
        listener: IOnControlLockConfigListener
    ) {
        val call = getCynefenOnairApiServiceInstance(tokens)
            .controlLockConfig(
                authToken = "Bearer ${tokens.accessToken}",
                accessPointId = accessPointId,
                requestBody = body
            )
        call.enqueue(
            ControlLockConfigCallback(listener, this)
        )
    }

    /**
     * Save the encrypted configuration file of an access point.
     *
     * @param tokens   Cynefen tokens
     * @param accessPointId  The ID of the access point associated with the pass.
     * @param listener  [IOnControlLockConfigSaveListener]
     */
    override fun controlLockConfigSave(
        tokens: CynefenTokens,
        accessPointId: String,
        configResponse: String?,
        listener: IOnControlLockConfigSaveListener
    ) {
        // A null or "null" configResponse parses to null. In that case an empty save body is sent.
        val config = Gson().fromJson(configResponse, CynefenControlLockConfigResponse::class.java)
        val requestBody = CynefenControlLockConfigSaveRequestBody()

        config?.let {
            requestBody.encryptedConfig = it.commandPayload

            // configEcho carries the whole parsed config, but only when it has at least one
            // additional command payload. Otherwise only encryptedConfig is set.
            if (it.additionalCommandPayloads != null && it.additionalCommandPayloads.isNotEmpty()) {
                requestBody.configEcho = it
            }
        }

        val call = getCynefenOnairApiServiceInstance(tokens)
            .controlLockConfigSave(
                authToken = "Bearer ${tokens.accessToken}",
                accessPointId = accessPointId,
                requestBody = requestBody
            )
        call.enqueue(
            ControlLockConfigSaveCallback(listener, this)
        )
    }

    /**
     * Verify and return administrator, whether current or not, based on a provided JWT generated
     * at the authorization endpoint.
     * Use this endpoint to verify Administrator and its current assigned details.
     *
     * @param tokens   Cynefen tokens
     * @param listener  [IOnGetCurrentAdministratorListener]
     */
    override fun getCurrentAdministrator(
        tokens: CynefenTokens,
        listener: IOnGetCurrentAdministratorListener
    ) {
        val call = getCynefenOnairApiServiceInstance(tokens)
            .getCurrentAdministrator(
                authToken = "Bearer ${tokens.accessToken}"
            )
        call.enqueue(
            GetCurrentAdministratorCallback(listener, this)
        )
    }

    /**
     * Engage reader to listen for credential.
     *
     * @param tokens      Cynefen tokens
     * @param accessPointPath  Specific access point path
     * @param option      Reader command engage option
     * @param listener    [IOnReaderCommandEngage]
     */
    override fun engageReaderCommand(
        tokens: CynefenTokens,
        accessPointPath: AccessPointPath,
        option: String,
        listener: IOnReaderCommandEngage
    ) {
        val call = getCynefenOnairApiServiceInstance(tokens)
            .engageReaderCommand(
                authToken = "Bearer ${tokens.accessToken}",
                accessPointId = accessPointPath.accessPointId,
                option = option,
                requestBody = EngageReaderCommandRequestBody(
                    passId = accessPointPath.passId
                )
            )
        call.enqueue(
            EngageReaderCommandCallback(listener, this)
        )
    }

    /**
     * Retrieve the status of the current reader command.
     *
     * @param tokens               Cynefen tokens
     * @param accessPointIds       Access point ids
     * @param listener             [IOnReaderCommandGetList]
     */
    override fun getReaderCommands(
        tokens: CynefenTokens,
        accessPointIds: Set<String>,
        listener: IOnReaderCommandGetList
    ) {
        // The ids are sent as repeated deviceObjectIds query parameters.
        val call = getCynefenOnairApiServiceInstance(tokens)
            .getReaderCommands(
                authToken = "Bearer ${tokens.accessToken}",
                deviceObjectIds = accessPointIds.map { it.toLong() }.toSet()
            )
        call.enqueue(
            GetReaderCommandsCallback(listener, this)
        )
    }

    /**
     * Interface for CynefenSDK OnAir Auth Service.
     */
    private interface ICynefenOnairAuthService {
        /**
         * Authenticate with a pass id and pass code. The response contains the access and refresh tokens.
         */
        @Suppress(names = ["LongParameterList"])
        @POST(value = "oauth/token")
        fun authenticate(
            @Header("Authorization") authToken: String,
            @Query("grant_type") grantType: String,
            @Query("email") passId: String,
            @Query("access_code") passCode: String
        ): Call<CynefenAuthenticateResponse>

        /**
         *  Request a fresh access token using a refresh token.
         */
        @POST(value = "oauth/token")
        fun refreshToken(
            @Header("Authorization") base64Credentials: String?,
            @Query("grant_type") grantType: String,
            @Query("refresh_token") refreshToken: String?
        ): Call<CynefenAuthenticateResponse>
    }

    private interface ICynefenOnairApiService {

        /**
         * Refresh a pass using its credential and passcode.
         * Use this call to refresh a current pass when you run into auth errors with the access token, or
         * you wish to revalidate a users pass information.
         */
        @GET(value = "pass")
        fun refreshPass(
            @Header("Authorization") authToken: String,
            @Query("passId") passId: String,
            @Query("passCode") passCode: String
        ): Call<CynefenOnairPass>

        /**
         * Refresh the current pass.
         * Use this call to refresh a current pass when you run into auth errors with the access token, or
         * you wish to revalidate a users pass information.
         */
        @GET(value = "pass")
        fun refreshPass(
            @Header("Authorization") authToken: String
        ): Call<CynefenOnairPass>

        /**
         * Unlock an access point.
         *
         * @param authToken : Access token
         * @param accessPointId : The ID of the access point tied to the pass
         * @param requestBody : [CynefenUnlockAccessPointRequestBody] Request body
         */
        @POST(value = "access-points/{accessPointId}/unlock")
        fun unlockAccessPoint(
            @Header("Authorization") authToken: String,
            @Path("accessPointId") accessPointId: String,
            @Body requestBody: CynefenUnlockAccessPointRequestBody
        ): Call<Void>

        /**
         * Control the lock for an access point.
         * Use this endpoint to control the wireless lock for the access point.
         */
        @POST("control-lock/{accessPointId}/controlLockUnlock")
        fun controlLockUnlock(
            @Header("Authorization") authToken: String,
            @Path("accessPointId") accessPointId: String,
            @Body requestBody: CynefenControlLockUnlockRequestBody
        ): Call<CynefenControlLockAuthenticationResponse>

        /**
         * Fetch the status of a control lock unlock command.
         * Useful when control lock returns a status_message of COMMUNICATING.
         * You can use this to poll for the status of a control lock unlock command that was previously issued.
         */
        @POST("control-lock/{accessPointId}/controlLockUnlockStatus")
        fun controlLockUnlockStatus(
            @Header("Authorization") authToken: String,
            @Path("accessPointId") accessPointId: String,
            @Body requestBody: CynefenControlLockUnlockStatusRequestBody
        ): Call<Void>

        /**
         * Retrieve sites.
         * @param siteName : Site name filter.
         */
        @GET("sites")
        fun retrieveSites(
            @Header("Authorization") authToken: String,
            @Query("offset") offset: Int,
            @Query("filter") siteName: String = ""
        ): Call<CynefenSitesRetrievalResponse>

        /**
         * Retrieve site details.
         * @param siteId : The ID of the site.
         */
        @GET("sites/{siteId}")
        fun retrieveSiteDetails(
            @Header("Authorization") authToken: String,
            @Path("siteId") siteId: Int
        ): Call<CynefenSite>

        /**
         * Retrieve site access points.
         * Use this endpoint to request information on an access points for the specific site.
         * @param siteId : The ID of the site.
         */
        @GET("sites/{siteId}/access-points")
        fun retrieveSiteAccessPoints(
            @Header("Authorization") authToken: String,
            @Path("siteId") siteId: Int,
            @Query("offset") offset: Int,
            @Query("filter") accessPointName: String = ""
        ): Call<CynefenSiteAccessPointsRetrievalResponse>

        /**
         * Retrieve access point details.
         * Use this endpoint to request information on an access point.
         * @param accessPointId : The ID of the access point.
         */
        @GET("access-points/{accessPointId}")
        fun retrieveAccessPointDetails(
            @Header("Authorization") authToken: String,
            @Path("accessPointId") accessPointId: Int
        ): Call<CynefenAccessPoint>

        /**
         * Configure the lock for an access point.
         */
        @POST("control-lock/{accessPointId}/config")
        fun controlLockConfig(
            @Header("Authorization") authToken: String,
            @Path("accessPointId") accessPointId: String,
            @Body requestBody: CynefenControlLockConfigRequestBody
        ): Call<CynefenControlLockConfigResponse>

        /**
         * Save the encrypted configuration file of an access point.
         */
        @PUT("control-lock/{accessPointId}/config/save")
        fun controlLockConfigSave(
            @Header("Authorization") authToken: String,
            @Path("accessPointId") accessPointId: String,
            @Body requestBody: CynefenControlLockConfigSaveRequestBody
        ): Call<Void>

        /**
         * Verify and return administrator, whether current or not, based on a provided JWT generated
         * at the authorization endpoint.
         * Use this endpoint to verify Administrator and its current assigned details.
         */
        @GET("administrators/whoami")
        fun getCurrentAdministrator(
            @Header("Authorization") authToken: String
        ): Call<CynefenOnairAdministrator>

        /**
         * Engage reader to listen for credential.
         *
         * @param option : Reader command engage option
         */
        @POST("access-points/{accessPointId}/engage/{option}")
        fun engageReaderCommand(
            @Header("Authorization") authToken: String,
            @Path("accessPointId") accessPointId: String,
            @Path("option") option: String,
            @Body requestBody: EngageReaderCommandRequestBody
        ): Call<Void>

        /**
         * Retrieve the status of the current reader command.
         *
         * @param deviceObjectIds : Device access point ids
         */
        @GET("/api/reader-commands")
        fun getReaderCommands(
            @Header("Authorization") authToken: String,
            @Query("deviceObjectIds") deviceObjectIds: Set<Long>
        ): Call<CynefenListReaderCommandResponse>
    }

    /**
     * Each authentication outcome is delivered exactly once, through either onSuccess or onFailed.
     * onSuccess receives a non-null access token and a refresh token that may be null.
     */
    interface IOnAuthenticationListener {
        fun onSuccess(accessToken: String, refreshToken: String?)
        fun onFailed(error: CynefenError)
    }

    /**
     * Authenticator that refreshes the access token and retries the rejected request.
     */
    private inner class TokenAuthenticator(var tokens: CynefenTokens) : Authenticator {
        @Suppress(names = ["NestedBlockDepth"])
        @Throws(AuthenticationException::class)
        override fun authenticate(route: Route?, response: okhttp3.Response): Request {
            // Each retry OkHttp makes through this authenticator adds one link to the
            // priorResponse chain. The first rejected response counts 1, so the request is retried
            // at counts 1, 2 and 3. At count 4 this throws, which ends the retries with error
            // -3009.
            if (responseCount(response) > 3) {
                throw AuthenticationException(
                    errorMessage = "Access token expired and unable to Refresh",
                    errorCode = -3009
                )
            }

            // Local storage
            var savedPass: CynefenOnairPass? = null
            // The stored pass is looked up by the access token that was rejected. This must happen
            // before the refresh, because afterwards that token no longer identifies the pass.
            if (CynefenSDK.getInstance().cynefenConfiguration.useSDKStorage) {
                val passes: LinkedHashMap<String, CynefenOnairPass> =
                    getLocallyStoredPasses()
                for (value in passes.values) {
                    if (value.cynefenOnairPassCredentials.tokens.accessToken == tokens.accessToken) {
                        savedPass = value
                        break
                    }
                }
            }

            val base64Secret = getBase64Secret()
            var token: String? = null
            // A configured refresh callback takes precedence over the built-in token refresh
            onTokenRefresh?.let {
                // A null result from the callback counts as a failed refresh, and the retry
                // carries an empty bearer token.
                token = it.invoke(tokens.accessToken ?: "", tokens.refreshToken)
            } ?: run {
                val call =
                    getCynefenOnairAuthServiceInstance().refreshToken(
                        base64Secret,
                        "refresh_token",
                        tokens.refreshToken
                    )

                try {
                    // execute() blocks the thread. OkHttp calls authenticators on the thread that
                    // is running the rejected request.
                    val apiRes = call.execute()
                    val authenticateResponse = apiRes.body()
                    if (authenticateResponse != null) {
                        if (savedPass != null) {
                            val accessToken = authenticateResponse.accessToken
                            val refreshToken = authenticateResponse.refreshToken

                            // Update user pass
                            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken)) {
                                savedPass.cynefenOnairPassCredentials.tokens = CynefenTokens(
                                    accessToken,
                                    refreshToken
                                )
                            }
                            // Update storage
                            addPass(
                                savedPass.passId,
                                savedPass
                            )
                            // Use the new access token
                            token = accessToken
                        } else {
                            token = authenticateResponse.accessToken
                        }
                    }
                } catch (e: Exception) {
                    throw AuthenticationException(errorMessage = e.localizedMessage ?: e.toString(), errorCode = -3001)
                }
            }
            // The retry copies the rejected request and replaces only its Authorization header, so
            // the method, URL and body are sent again unchanged.
            return response.request.newBuilder()
                .header("Authorization", "Bearer ${token ?: ""}")
                .build()
        }
    }

    /**
     * The count includes the current response, so a response with no earlier attempt counts as 1.
     */
    private fun responseCount(response: okhttp3.Response): Int {
        var responseCount = 1

        var priorResponse = response.priorResponse
        while (priorResponse != null) {
            responseCount++
            priorResponse = priorResponse.priorResponse
        }

        return responseCount
    }

    /**
     * Retrieve locally stored passes
     */
    private fun getLocallyStoredPasses(): LinkedHashMap<String, CynefenOnairPass> {
        // The default is the JSON for an empty map, so this returns an empty map rather than null
        // when nothing has been stored.
        val gson = Gson()
        return gson.fromJson(
            CynefenSharedPreferences.getString(
                Constants.KEY_PASSES,
                gson.toJson(LinkedHashMap<String, CynefenOnairPass>())
            ),
            object : TypeToken<LinkedHashMap<String?, CynefenOnairPass?>?>() {}.type
        )
    }

    /**
     * Get Cynefen API end point URL
     *
     * @return Url, or the default API URL if none is configured
     */
    private fun getCynefenApiURL(): String {
        // The default API base ends with "/", because Retrofit requires a trailing slash on a base
        // URL that has path segments, and the relative endpoint paths are appended after it.
        val cynefenURL = "https://api.service.example/api/"
        return try {
            CynefenSDK.getInstance().cynefenConfiguration.apiUrl ?: cynefenURL
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            cynefenURL
        }
    }

    /**
     * Get currently set Cynefen Auth API end point URL
     *
     * @return Url, or the default auth URL if none is configured
     */
    private fun getCynefenAuthApiURL(): String {
        // A host-only base URL is accepted by Retrofit without a trailing slash. "oauth/token"
        // resolves to the host root.
        val cynefenURL = "https://auth.service.example"
        return try {
            CynefenSDK.getInstance().cynefenConfiguration.authUrl ?: cynefenURL
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            cynefenURL
        }
    }

    /**
     * Stores a Cynefen On-Air pass in local storage under the given pass id.
     *
     * @param passId Pass Id
     * @param pass Pass object
     */
    internal fun addPass(
        passId: String,
        pass: CynefenOnairPass
    ) {
        val gson = Gson()
        // This is a read-modify-write of the whole pass map under "KEY_PASSES". An existing entry
        // with the same passId is replaced, and insertion order is kept for the others.
        var passes: LinkedHashMap<String, CynefenOnairPass>? = getPasses()
        if (passes == null) {
            passes = LinkedHashMap()
        }
        passes[passId] = pass
        CynefenSharedPreferences.putString(Constants.KEY_PASSES, gson.toJson(passes))
    }

    /**
     * Removes a Cynefen On-Air pass specified by the given pass id from local storage.
     *
     * @param passId Pass Id
     */
    private fun removePass(
        passId: String
    ) {
        val gson = Gson()
        var passes: LinkedHashMap<String, CynefenOnairPass>? = getPasses()
        if (passes == null) {
            passes = LinkedHashMap()
        }
        // Removing an id that is not stored still rewrites the map unchanged.
        passes.remove(passId)
        CynefenSharedPreferences.putString(Constants.KEY_PASSES, gson.toJson(passes))
    }

    /**
     * Get passes saved in the device
     *
     * @return
     * LinkedHashMap(Pass ID,`class` CynefenOnairPass)
     */
    private fun getPasses(): LinkedHashMap<String, CynefenOnairPass>? {
        val gson = Gson()
        val typeToken = object : TypeToken<LinkedHashMap<String?, CynefenOnairPass?>?>() {}
        // The default is "". Gson returns null for empty input, so callers must handle null when
        // no passes have ever been saved.
        val savedPasses = CynefenSharedPreferences.getString(Constants.KEY_PASSES, "").toString()

        return gson.fromJson(
            savedPasses,
            typeToken.type
        )
    }

    private fun decodeRefreshToken(orgJwtToken: String): CynefenJWTToken {
        // Only the decoded JWT payload is parsed. A malformed token makes this throw, and the
        // caller has to handle it.
        val decodedString = CynefenOnair.decodeJWTToken(orgJwtToken)
        return Gson().fromJson(decodedString, CynefenJWTToken::class.java)
    }

    private fun getPassByAccessToken(accessToken: String): CynefenOnairPass? {
        var pass: CynefenOnairPass? = null
        val passes: LinkedHashMap<String, CynefenOnairPass>? = getPasses()
        // The first pass whose stored access token equals the given token wins. Null is returned
        // when no pass matches or nothing is stored.
        if (passes != null && !passes.isEmpty()) {
            for (p in passes.values) {
                if (p.cynefenOnairPassCredentials.tokens.accessToken == accessToken) {
                    pass = p
                    break
                }
            }
        }
        return pass
    }

    private fun getBase64Secret(): String {
        // Basic credentials: base64(clientId:clientSecret)
        val cynefenConfig = CynefenSDK.getInstance().cynefenConfiguration
        val base64SecretString = cynefenConfig.clientId + ":" + cynefenConfig.clientSecret

        val data: ByteArray = base64SecretString.toByteArray(Charsets.UTF_8)
        return "Basic " + Base64.encodeToString(data, Base64.NO_WRAP)
    }

    internal fun getCynefenAPIErrorResponse(response: Response<*>): CynefenError {
        // The HTTP status becomes the error code. The message is the error body re-serialized as
        // JSON, or the HTTP reason phrase when the body is missing or is not a JSON object.
        val errorCode = response.code()
        val errorMessage: String = try {
            // A missing error body throws here and falls through to the HTTP reason phrase.
            val jObjError = JSONObject(response.errorBody()!!.string())
            jObjError.toString()
        } catch (e: Exception) {
            response.message()
        }

        return CynefenError(errorMessage, errorCode)
    }

    companion object {
        @Volatile
        private var instance: CynefenSDKOnair? = null
        private val LOCK = Any()

        @JvmStatic
        @Throws(CynefenSDKInitializationException::class)
        fun getInstance(): CynefenSDKOnair {
            if (null == instance) {
                synchronized(LOCK) {
                    if (null == instance) {
                        instance = CynefenSDKOnair()
                    }
                }
            }
            // The instance is always non-null at this point, because it was set inside the
            // synchronized block if it was missing.
            return instance!!
        }
    }
}
