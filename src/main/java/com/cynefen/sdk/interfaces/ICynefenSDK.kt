package com.cynefen.sdk.interfaces

import android.content.Context
import com.cynefen.sdk.CynefenSDKInitializationException
import com.cynefen.sdk.model.CynefenConfiguration

/**
 * Entry point of the SDK; init must succeed before other SDK calls.
 */
interface ICynefenSDK {

    /**
     * Gets the version number for this SDK.
     *
     * @return a string that includes the version name.
     */
    val version: String

    /**
     * Gets the unique device Id for this Android device
     */
    val deviceId: String

    /**
     * This method should be called first during the app startup time.
     *
     * @param context - Application or Activity context.
     * @param cynefenConfiguration - a config file for initializing the SDK
     * @throws CynefenSDKInitializationException - throws an exception to warn the configuration is missing.
     */
    @Throws(CynefenSDKInitializationException::class)
    fun init(
        context: Context,
        cynefenConfiguration: CynefenConfiguration
    )
}
