package com.cynefen.sdk.onair.interfaces

import com.cynefen.sdk.model.CynefenError
import com.cynefen.sdk.onair.model.CynefenTokens

/**
 * Receives the tokens the server issued for a refresh token.
 */
interface IonRefreshTokenListener {
    /**
     * The tokens are non-null by their Kotlin type.
     */
    fun onSuccess(tokens: CynefenTokens)

    fun onFailed(error: CynefenError)
}
