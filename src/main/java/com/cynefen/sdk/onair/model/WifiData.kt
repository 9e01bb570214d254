package com.cynefen.sdk.onair.model

/**
 * One Wi-Fi network in range; isConnected marks the one the device is connected to.
 */
data class WifiData(
    val isConnected: Boolean,
    val ssid: String?,
    val bssid: String?,
    val capabilities: String?,
    val frequency: Int,
    val rssi: Int
)
