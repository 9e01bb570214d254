package com.telmerex.mobile.sdk.controller;

/**
 * Told what the peripheral controller's advertising does.
 */
public interface AdvertisingListener {

    void onAdvertisingChanged(boolean advertising);

    /** Advertising has stopped. */
    void onPeripheralIdle();
}
