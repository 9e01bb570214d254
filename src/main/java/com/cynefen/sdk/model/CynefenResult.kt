package com.cynefen.sdk.model

import com.cynefen.sdk.enums.AccessPointCommunicationState
import com.cynefen.sdk.interfaces.IOnShouldContinueListener

/**
 * One progress step of an unlock. error is set with FAILED; shouldContinueListener is set with
 * SHOULD_CONTINUE and takes the caller's answer.
 */
data class CynefenResult(
    val communicationState: AccessPointCommunicationState,
    val accessPointPath: AccessPointPath,
    val error: CynefenError? = null,
    val shouldContinueListener: IOnShouldContinueListener? = null
)
