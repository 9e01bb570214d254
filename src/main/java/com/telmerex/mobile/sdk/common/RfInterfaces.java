/*
 * Immutable set of three support flags (BLE central, BLE peripheral, HCE) that toJson turns into a
 * JSON object; BackendService.requestRegistration takes one.
 */
package com.telmerex.mobile.sdk.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The radio interfaces the device supports.
 */
public class RfInterfaces {

    private final boolean bleCentral;
    private final boolean blePeripheral;
    private final boolean hce;

    public RfInterfaces(boolean bleCentral, boolean blePeripheral, boolean hce) {
        this.bleCentral = bleCentral;
        this.blePeripheral = blePeripheral;
        this.hce = hce;
    }

    public boolean isBleCentralSupported() {
        return bleCentral;
    }

    public boolean isBlePeripheralSupported() {
        return blePeripheral;
    }

    public boolean isHceSupported() {
        return hce;
    }

    /**
     * Static and reads the fields directly, so a null argument throws NullPointerException; for
     * example, new RfInterfaces(true, false, true) gives
     * {"bleCentral":true,"blePeripheral":false,"hce":true}.
     */
    public static JSONObject toJson(RfInterfaces interfaces) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("bleCentral", interfaces.bleCentral);
        json.put("blePeripheral", interfaces.blePeripheral);
        json.put("hce", interfaces.hce);
        return json;
    }
}
