package com.cynefen.sdk.onair.interfaces

import com.cynefen.sdk.model.CynefenError
import com.cynefen.sdk.onair.model.CynefenOnairAdministrator

/**
 * Receives the administrator the access token belongs to.
 */
interface IOnGetCurrentAdministratorListener {
    /**
     * The administrator is nullable, so a success need not carry one.
     */
    fun onSuccess(administrator: CynefenOnairAdministrator?)

    fun onFailed(error: CynefenError)
}
