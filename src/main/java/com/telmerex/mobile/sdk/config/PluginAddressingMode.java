/*
 * Three plugin addressing modes, each carrying an integer that toString maps to a readable label.
 */
package com.telmerex.mobile.sdk.config;

public enum PluginAddressingMode {
    Unknown(0), ProjectIdMode(1), MobileAppIdMode(2);

    private int value;

    PluginAddressingMode(int value) {
        this.value = value;
    }


    @Override
    public String toString() {
        // Switches on the stored integer, not on the constant: MobileAppIdMode holds 2 and prints
        // the Mobile App Id label.
        switch (value) {
            case 0:
                return "Unknown";
            case 1:
                return "Addressing Mode Project Id";
            case 2:
                return "Addressing Mode Mobile App Id";
            default:
                return "Unknown Addressing Mode";
        }
    }
}
