package com.cynefen.sdk.model

/**
 * An SDK or server error: a message that may be null and a code (negative for the SDK's own
 * errors, the HTTP status for server answers).
 */
data class CynefenError(
    val errorMessage: String?,
    val errorCode: Int
)
