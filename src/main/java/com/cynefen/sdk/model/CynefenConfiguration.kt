package com.cynefen.sdk.model

/**
 * The settings CynefenSDK.init keeps. clientId and clientSecret are required there; authUrl and
 * apiUrl point the On-Air client at its servers, and onTokenRefresh, when set, replaces the
 * built-in refresh of an expired access token (arguments: access token, refresh token; result:
 * the new access token or null).
 */
data class CynefenConfiguration(
    val clientId: String?,
    val clientSecret: String?,
    val useSDKStorage: Boolean = false,
    val shouldVerifyDoor: Boolean = false,
    val authUrl: String? = null,
    val apiUrl: String? = null,
    val onTokenRefresh: ((String, String) -> String?)? = null
)
