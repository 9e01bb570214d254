/*
 * Stand-in for React Native (com.facebook.react), whose runtime is native and does not run on the
 * JVM: only the members that the app calls.
 */
package com.facebook.react;

import java.util.ArrayList;

/**
 * The autolinked packages, which React Native's own build generates from the JavaScript
 * dependencies. None are linked here.
 */
public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    /**
     * React Native's own list also holds MainReactPackage.
     */
    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
