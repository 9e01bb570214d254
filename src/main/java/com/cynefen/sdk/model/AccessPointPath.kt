package com.cynefen.sdk.model

/**
 * Identifies an access point by its id, its site and the pass it was reached through; the no-arg
 * form, with empty ids, stands for no particular access point.
 */
data class AccessPointPath(
    val accessPointId: String = "",
    val siteId: String = "",
    val passId: String = ""
)
