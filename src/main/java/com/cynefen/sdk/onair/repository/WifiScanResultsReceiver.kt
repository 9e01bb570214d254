package com.cynefen.sdk.onair.repository

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Waits for the end of the Wi-Fi scan that an unlock starts; the results are then read from
 * WifiManager, so the receiver only unregisters itself.
 */
class WifiScanResultsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Unregistering in the callback makes the receiver fire at most once per registration.
        context.unregisterReceiver(this)
    }
}
