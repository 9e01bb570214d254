package com.cynefen.sdk.enums

/**
 * An enum class to convey the current communication state with the access point.
 */
enum class AccessPointCommunicationState {
    /**
     * Progress stages reported while unlocking; SUCCESS and FAILED end the sequence.
     */
    SCANNING,
    AUTHENTICATE,
    SHOULD_CONTINUE,
    CONNECTING,
    COMMUNICATING,
    SUCCESS,
    FAILED
}
