package com.cynefen.sdk.ble.core;

/**
 * Formats raw BLE bytes for the log.
 */
public class BluetoothBytesParser {

    /**
     * The bytes as upper-case hex pairs, for example {0x0A, 0x1B} gives "0A1B"; null gives "".
     */
    public static String bytes2String(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // A negative byte prints as its unsigned value, so -1 gives "FF" with no sign.
                hex.append(String.format("%02X", b));
            }
        }
        return hex.toString();
    }
}
