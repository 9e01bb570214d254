package com.cynefen.sdk.ble.utils;

public class ByteUtils {

    /**
     * The index just past the last occurrence of pattern in data, or -1 when it does not occur.
     */
    public static int lastPatternAt(byte[] data, byte[] pattern) {
        // Starting at data.length - pattern.length keeps start + i in bounds and finds the last
        // match first. A longer pattern gives -1; an empty one gives data.length.
        for (int start = data.length - pattern.length; start >= 0; start--) {
            int i = 0;
            while (i < pattern.length && data[start + i] == pattern[i]) {
                i++;
            }
            if (i == pattern.length) {
                // For example, data {1,2,1,2} with pattern {1,2} matches at 2 and returns 4.
                return start + pattern.length;
            }
        }
        return -1;
    }

    /**
     * Reverses the bytes in place.
     */
    public static void reverse(byte[] bytes) {
        // The middle byte of an odd length stays put; empty arrays are left unchanged.
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }
}
