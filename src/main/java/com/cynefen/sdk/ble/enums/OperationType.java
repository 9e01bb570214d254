package com.cynefen.sdk.ble.enums;

/**
 * What the BLE engine asks for in one message of a transaction.
 */
public enum OperationType {
    READ,
    WRITE,
    WRITE_WITHOUT_RESPONSE,
    /**
     * Its JSON travels in BleManagerData's requestData.
     */
    REQUEST_EXTERNAL_CREDENTIALS,
    NOTIFY_ME,
    SUCCESS,
    SUCCESS_WITH_RESPONSE,
    FAILED,
    FAILED_WITH_RESPONSE
}
