package com.cynefen.sdk.onair.interfaces

import com.cynefen.sdk.model.CynefenError
import com.cynefen.sdk.onair.model.CynefenOnairPass

/**
 * Receives a redeemed or refreshed pass with its credentials attached; a refreshed pass that the
 * server no longer holds arrives as null.
 */
interface IOnRedeemPassListener {
    /**
     * Null is still a success, so check it before using the pass.
     */
    fun onSuccess(pass: CynefenOnairPass?)

    fun onFailed(error: CynefenError)
}
