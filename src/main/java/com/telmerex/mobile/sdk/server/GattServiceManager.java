package com.telmerex.mobile.sdk.server;

import com.telmerex.mobile.sdk.bluetooth2.BleFrame;

/**
 * Adds and removes services on the GATT server.
 */
public interface GattServiceManager {

    boolean isReady();

    boolean registerService(BleFrame service);

    boolean unregisterService(BleFrame service);
}
