/*
 * Android application class that gives React Native a custom host and passes app lifecycle events
 * to the voice proxy. The host is created with the application, and the proxy wraps that host's
 * nested voice host. In onCreate the steps run in a fixed order: super first, then the proxy, then
 * native library loading, then the New Architecture entry point.
 */
package com.DalviLio

import android.app.Application
import android.content.Context
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.load
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.twiliovoicereactnative.VoiceApplicationProxy

class MainApplication: Application(), ReactApplication {
    private val customVoiceReactNativeHost = MainReactNativeHost(this)

    /**
     * Built on first read, which here is onCreate, so it wraps the voice host of the host field
     * created above.
     */
    private val voiceApplicationProxy: VoiceApplicationProxy by lazy {
        VoiceApplicationProxy(customVoiceReactNativeHost.voiceReactNativeHost)
    }

    override val reactNativeHost: ReactNativeHost =
        customVoiceReactNativeHost

    /**
     * Computed on each read from the application context and the same host that reactNativeHost
     * returns.
     */
    override val reactHost: ReactHost
        get() = getDefaultReactHost(applicationContext, reactNativeHost)

    override fun onCreate() {
        super.onCreate()
        voiceApplicationProxy.onCreate()
        SoLoader.init(this, OpenSourceMergedSoMapping)
        // Load the native entry point for the New Architecture.
        load()
    }

    override fun onTerminate() {
        super.onTerminate()
        voiceApplicationProxy.onTerminate()
    }
}
