/*
 * Stand-in for React Native (com.facebook.react), whose runtime is native and does not run on the
 * JVM: only the members that the app calls.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    /** Loads the new architecture's native libraries; there are none to load on the JVM. */
    @JvmStatic
    fun load() {
    }
}
