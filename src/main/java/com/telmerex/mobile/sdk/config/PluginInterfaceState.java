/*
 * Nine plugin interface states numbered 0 to 8, with the last three being error states. toString
 * gives each state a readable label.
 */
package com.telmerex.mobile.sdk.config;

public enum PluginInterfaceState {
    InterfaceStateUnknown(0),
    InterfaceStateInitDone(1),
    InterfaceStateDisabled(2),
    InterfaceStateEnabled(3),
    InterfaceStateConnected(4),
    InterfaceStateDisconnected(5),
    InterfaceStateErrorNotSupported(6),
    InterfaceStateErrorNotActivated(7),
    InterfaceStateErrorGeneral(8);


    private int value;

    PluginInterfaceState(int value) {
        this.value = value;
    }


    @Override
    public String toString() {
        // Each constant's integer has its own case, so default is reached only if a constant is
        // given a value outside 0 to 8. For example, InterfaceStateConnected holds 4 and prints
        // Interface State Connected.
        switch (value) {
            case 0:
                return "Interface State Unknown";
            case 1:
                return "Interface State Init Done";
            case 2:
                return "Interface State Disabled";
            case 3:
                return "Interface State Enabled";
            case 4:
                return "Interface State Connected";
            case 5:
                return "Interface State Disconnected";
            case 6:
                return "Interface State Error technology not supported";
            case 7:
                return "Interface State Error technology not activated";
            case 8:
                return "Interface State Error General";
            default:
                return "Unknown Interface State";
        }
    }

}
