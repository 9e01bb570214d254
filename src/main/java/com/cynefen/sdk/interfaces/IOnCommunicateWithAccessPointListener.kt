package com.cynefen.sdk.interfaces

import com.cynefen.sdk.model.CynefenResult

/**
 * A callback to asynchronously deliver the Result of the "unlock" operation.
 * it could be either Success or Failure.
 */
interface IOnCommunicateWithAccessPointListener {
    /**
     * Get called as soon as opening the access point operation is completed.
     *
     * @param result - The object with OPENED ACCESSPOINT details about the access point
     */
    fun onResult(result: CynefenResult)

}
