package com.cynefen.sdk.access

import android.os.CancellationSignal
import com.cynefen.sdk.interfaces.IOnCommunicateWithAccessPointListener
import com.cynefen.sdk.onair.model.CynefenOnairPass
import com.cynefen.sdk.onair.model.CynefenSelectedAccessPoint

/**
 * Unlock operations; every call reports its outcome asynchronously through the listener rather
 * than by return value.
 */
interface ICynefenSDKAccess {
    /**
     * convenience method to communicate with the ACCESS points available in the configuration
     * directly supplied with all required parameters.
     *
     * @param cancellationSignal - A signal to provide a way to cancel the current
     * operation. For more details check Android Framework docs for
     * CancellationSignal class.
     * @param listener - A Listener to provide result or error.
     */
    fun unlockAccessPoint(
        passId: String,
        accessPointId: String,
        cancellationSignal: CancellationSignal,
        listener: IOnCommunicateWithAccessPointListener
    )

    /**
     * @param cancellationSignal - A signal to provide a way to cancel the current
     * operation. For more details check Android Framework docs for
     * CancellationSignal class.
     * @param listener - A Listener to provide result or error.
     */
    fun unlockAccessPoint(
        cynefenSelectedAccessPoint: CynefenSelectedAccessPoint,
        cancellationSignal: CancellationSignal,
        listener: IOnCommunicateWithAccessPointListener
    )

    /**
     * This method finds the nearest credential and access point to communicate with.
     *
     * @param cancellationSignal - A signal to provide a way to cancel the current
     * operation. For more details check Android Framework docs for
     * CancellationSignal class.
     * @param listener - A Listener to provide result or error.
     */
    fun unlockNearestBLEAccessPoint(
        cancellationSignal: CancellationSignal,
        listener: IOnCommunicateWithAccessPointListener
    )

    /**
     * @param passes a collection of ONAIR passes.
     * @param cancellationSignal - A signal to provide a way to cancel the current
     * operation. For more details check Android Framework docs for
     * CancellationSignal class.
     * @param listener - A Listener to provide result or error.
     */
    fun unlockNearestBLEAccessPoint(
        passes: List<CynefenOnairPass>,
        cancellationSignal: CancellationSignal,
        listener: IOnCommunicateWithAccessPointListener
    )
}
