package com.cynefen.sdk.interfaces

import com.cynefen.sdk.model.CynefenError

/**
 * Sets the received callback for when external credentials have been received by the SDK.
 */
interface IOnExternalCredentialsReceivedListener {
    /**
     * Called when the external credentials are successfully returned.
     * @param [response] The response (credentials) sent from the external system.
     */
    fun onReceived(response: String)

    /**
     * Called when there has been an error receiving credentials from the external system.
     * @param [error] An instance of a Cynefen SDK error.
     */
    fun onFailed(error: CynefenError)
}
