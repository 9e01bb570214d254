package com.cynefen.sdk.interfaces

import com.cynefen.sdk.model.CynefenError

/**
 * Sets the processed callback for when external credentials have been passed back to the SDK for processing with
 * the Cynefen cloud.
 */
interface IOnExternalCredentialsProcessedListener {
    /**
     * Called when the external credentials are successfully sent to back the SDK and processed.
     */
    fun onProcessed()

    /**
     * Called when there has been an error passing credentials back to the SDK.
     * @param [error] An instance of a Cynefen SDK error.
     */
    fun onFailed(error: CynefenError)
}
