package com.telmerex.mobile.sdk.listener;

import com.telmerex.mobile.sdk.bluetooth2.BleService;

import java.util.UUID;

/**
 * Told when a GATT service is registered (or fails to be) and when one is stopped.
 */
public interface ServiceListener {

    void onGattServiceRegistered(UUID serviceId, boolean registered);

    void onGattServiceStopped(BleService service, boolean unregistered);
}
