package com.cynefen.sdk.interfaces

/**
 * Sets the external credentials callback for when the access point need to request credentials from an external
 * system before allowing access.
 */
interface IOnRequestExternalCredentials {
    /**
     * Called when the access point need to request credentials from an external system.
     * @param accessPointId The ID of the access point that requests credentials.
     * @param requestData A Base64 encoded string with JSON information from the access point.
     * @param onReceivedListener The callback for the response from the external system.
     */
    fun requestCredentials(
        accessPointId: String,
        requestData: String,
        onReceivedListener: com.cynefen.sdk.interfaces.IOnExternalCredentialsReceivedListener
    )

    /**
     * Called when an external credentials response has been returned to the SDK and
     * must be sent back to the cloud and access point for processing.
     * @param accessPointId The ID of the access point that requested credentials.
     * @param requestData A Base64 encoded string with JSON information from the external system.
     * @param encryptedConfig An encrypted config string (base 64) that should be passed back to cloud with the
     * 'requestData' parameter in this method when the async response has been received.
     * @param onReceivedListener The callback for when the response has been sent to the SDK and processed.
     */
    fun provideResponse(
        accessPointId: String,
        requestData: String,
        encryptedConfig: String,
        onReceivedListener: com.cynefen.sdk.interfaces.IOnExternalCredentialsProcessedListener
    )
}
