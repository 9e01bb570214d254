package com.telmerex.mobile.sdk.keystore2;

import com.telmerex.mobile.sdk.keystore.HardwareKeyStore;

/**
 * The plugin's channel for the OS and hardware protection levels: the core's Android key store
 * (HardwareKeyStore) with the plugin's keys.
 */
public class SecureProtector extends SoftProtector {

    public SecureProtector() {
        super(new HardwareKeyStore());
    }
}
