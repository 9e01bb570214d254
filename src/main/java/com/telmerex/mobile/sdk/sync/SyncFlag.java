/*
 * Four synchronization flags, each labelled with the same text as its constant name.
 */
package com.telmerex.mobile.sdk.sync;

public enum  SyncFlag {
    SYNCHRONIZE_META("SYNCHRONIZE_META"),
    MORE_AVAILABLE("MORE_AVAILABLE"),
    DONE("DONE"),
    NOP("NOP");

    private String label;

    SyncFlag(String label) {
        this.label = label;
    }
}
