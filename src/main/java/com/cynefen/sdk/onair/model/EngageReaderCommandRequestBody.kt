package com.cynefen.sdk.onair.model

/**
 * The body of a reader command engage: the pass it is engaged with.
 */
data class EngageReaderCommandRequestBody(
    val passId: String
)
