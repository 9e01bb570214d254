/*
 * Five plugin security categories numbered from 1 rather than 0, each printed as a label by
 * toString.
 */
package com.telmerex.mobile.sdk.config;

public enum PluginSecurityCategory {
    NONE(1),
    NO_PROTECTION(2),
    SW_PROTECTION(3),
    OS_PROTECTION(4),
    HW_PROTECTION(5);

    private int value;

    PluginSecurityCategory(int value) {
        this.value = value;
    }


    @Override
    public String toString() {
        // There is no case 0, and none is reached, because NONE holds 1. For example,
        // HW_PROTECTION holds 5 and prints the HW Protection label.
        switch (value) {
            case 1:
                return "Plugin Security Category None";
            case 2:
                return "Plugin Security Category No Protection";
            case 3:
                return "Plugin Security Category SW Protection";
            case 4:
                return "Plugin Security Category OS Protection";
            case 5:
                return "Plugin Security Category HW Protection";
            default:
                return "Unknown Plugin Security Category";
        }
    }
}
