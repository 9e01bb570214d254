/*
 * Stand-in for SoLoader (com.facebook.soloader), which loads React Native's native libraries; there
 * are none on the JVM.
 */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    private static boolean initialized;

    /**
     * Ignores both arguments and sets up no library sources, unlike SoLoader, whose init uses the
     * context to find them.
     */
    public static void init(Context context, ExternalSoMapping mapping) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
