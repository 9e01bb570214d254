package com.cynefen.sdk.onair.repository

import java.io.IOException

/**
 * Thrown by the token authenticator when an expired access token cannot be refreshed; as an
 * IOException it fails the call, whose callback reports errorCode.
 */
class AuthenticationException(errorMessage: String, val errorCode: Int) : IOException(errorMessage)
