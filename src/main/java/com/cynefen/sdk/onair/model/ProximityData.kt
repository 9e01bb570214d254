package com.cynefen.sdk.onair.model

/**
 * The Wi-Fi networks the device sees, sent with an unlock so the server can check a trusted
 * network.
 */
data class ProximityData(
    val wifi: List<WifiData>
)
