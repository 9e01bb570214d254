/*
 * Five plugin interface sources, each holding an integer that toString turns into a label.
 */
package com.telmerex.mobile.sdk.config;

public enum PluginInterfaceSource {
    UNKNOWN(0),
    BLE_PERIPHERAL(1),
    BLE_CENTRAL(2),
    HCE(3),
    LC(4);

    private int value;

    PluginInterfaceSource(int value) {
        this.value = value;
    }


    @Override
    public String toString() {
        // UNKNOWN holds 0, which has no case here, so it lands in default and prints the Unknown
        // Plugin Interface Source label.
        switch (value) {
            case 1:
                return "Plugin Interface Source BLE Peripheral";
            case 2:
                return "Plugin Interface Source BLE Central";
            case 3:
                return "Plugin Interface Source Hce";
            case 4:
                return "Plugin Interface Source LC";
            default:
                return "Unknown Plugin Interface Source";
        }
    }
}
