package com.cynefen.sdk.ble.enums;

/**
 * The role of a characteristic in the BLE engine's GATT map: the reader answers through LISTEN
 * characteristics (notifications).
 */
public enum CharacteristicType {
    /**
     * Data on these characteristics arrives only after setNotify has switched notifications on.
     */
    LISTEN
}
