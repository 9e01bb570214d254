package com.telmerex.mobile.sdk.server;

import com.telmerex.mobile.sdk.bluetooth2.BleService;

/**
 * Adds and removes services on the GATT server.
 */
public interface GattServiceManager {

    boolean isReady();

    boolean registerService(BleService service);

    boolean unregisterService(BleService service);
}
