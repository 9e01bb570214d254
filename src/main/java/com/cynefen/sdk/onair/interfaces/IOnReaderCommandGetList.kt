package com.cynefen.sdk.onair.interfaces

import com.cynefen.sdk.model.CynefenError
import com.cynefen.sdk.onair.model.CynefenReaderCommand

/**
 * Receives the reader commands of the requested access points.
 */
interface IOnReaderCommandGetList {
    /**
     * The list is non-null by type but may be empty.
     */
    fun onSuccess(readerCommands: List<CynefenReaderCommand>)

    fun onFailed(error: CynefenError)
}
