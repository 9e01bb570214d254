package com.telmerex.mobile.sdk.api.listener;

/**
 * Common type of the SDK's event listeners.
 */
public interface BaseEventListener {
}
