package com.cynefen.sdk.ble.models;

import com.cynefen.sdk.ble.enums.OperationType;

/**
 * The operation of an engine message and where it goes: the GATT service and characteristic, the
 * JSON handed to the external credentials handler, and the reader's error message on a failure.
 */
public class BleManagerData {
    /**
     * Only requestData has a setter. The other fields keep what deserialization set and are null
     * when absent.
     */
    private OperationType operationType;
    private String serviceUuid;
    private String characteristicUuid;
    private String requestData;
    private String errorMessage;

    public OperationType getOperationType() {
        return operationType;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public String getCharacteristicUuid() {
        return characteristicUuid;
    }

    public String getRequestData() {
        return requestData;
    }

    public void setRequestData(String requestData) {
        this.requestData = requestData;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
