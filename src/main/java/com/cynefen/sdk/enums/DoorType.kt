package com.cynefen.sdk.enums

/**
 * How an access point is opened: WAVELYNX and ALLEGION over BLE, INTERNET through the On-Air
 * server.
 */
enum class DoorType {
    WAVELYNX,
    ALLEGION,
    /**
     * CynefenAccessPoint.getDoorType falls back to this when neither a lock nor a reader is set.
     */
    INTERNET
}
