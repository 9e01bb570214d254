/*
 * React Native host that supplies the package list, the entry module and the developer-support
 * flag. It also exposes a second host for the voice proxy, and that host reports those same three
 * values.
 */
package com.DalviLio

import android.app.Application
import com.DalviLio.cynefen.CynefenSDKPackage
import com.DalviLio.filepicker.FilePickerPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.twiliovoicereactnative.VoiceApplicationProxy

class MainReactNativeHost(application: Application) : DefaultReactNativeHost(application) {
    /**
     * Each getter calls back into the outer host, so a change to an outer override also applies to
     * the voice host.
     */
    val voiceReactNativeHost = object : VoiceApplicationProxy.VoiceReactNativeHost(application) {
            override fun getUseDeveloperSupport(): Boolean =
                this@MainReactNativeHost.useDeveloperSupport

            override fun getPackages(): List<ReactPackage> =
                this@MainReactNativeHost.packages

            override fun getJSMainModuleName(): String =
                this@MainReactNativeHost.jsMainModuleName
        }

    /**
     * Autolinked packages come first, and four packages registered by hand are added after them in
     * this order. Each call builds a new list with new package instances.
     */
    override fun getPackages(): MutableList<ReactPackage> =
        PackageList(this).packages.apply {
            add(FilePickerPackage())
            add(CynefenSDKPackage())
            add(DormakabaNativePackage())
            add(SaltoJustINMobilePackage())
        }

    override fun getJSMainModuleName(): String = "index"

    override fun getUseDeveloperSupport(): Boolean = false
}
