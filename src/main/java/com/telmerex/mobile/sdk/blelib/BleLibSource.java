package com.telmerex.mobile.sdk.blelib;

/**
 * Source of a library event that is reported per source rather than per BLE role.
 */
public enum BleLibSource {
    /**
     * Used by BleLibCallback, which reports per source; BleLibListener reports per role.
     */
    LibSourceBle,
    LibSourceHce
}
