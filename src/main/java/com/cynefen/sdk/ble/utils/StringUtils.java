/*
 * Helpers for moving between bytes, hex text and UUIDs, and for matching strings without regard to
 * case; every method is static and keeps no state, so the helpers can be called from any thread.
 */
package com.cynefen.sdk.ble.utils;

import java.util.List;
import java.util.UUID;

public class StringUtils {

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // For a Byte, %02x prints the unsigned value, so a byte of -1 gives "ff" rather than a
            // sign.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Hex (either case, an even number of digits) to bytes.
     */
    public static byte[] hexStringToByteArray(String hex) {
        // Half the length, rounded down, means a last unpaired digit is ignored: "abc" gives one
        // byte, 0xab.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Integer.parseInt throws NumberFormatException on a character that is not hex.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static boolean containsIgnoreCase(List<String> values, String value) {
        if (values == null || value == null) {
            return false;
        }
        // A null entry in the list never matches, because equalsIgnoreCase(null) is false.
        for (String candidate : values) {
            if (value.equalsIgnoreCase(candidate)) {
                return true;
            }
        }
        return false;
    }

    public static UUID[] stringArrayToUuidArray(List<String> values) {
        UUID[] uuids = new UUID[values.size()];
        for (int i = 0; i < uuids.length; i++) {
            // UUID.fromString throws IllegalArgumentException on a malformed entry; an empty list
            // gives an empty array.
            uuids[i] = UUID.fromString(values.get(i));
        }
        return uuids;
    }
}
