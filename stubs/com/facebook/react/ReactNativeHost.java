/*
 * Stand-in for React Native (com.facebook.react), whose runtime is native and does not run on the
 * JVM: only the members that the app calls.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

/** Holds the packages whose modules the app offers to JavaScript. */
public abstract class ReactNativeHost {
    /**
     * Ignores the application, which React Native's host keeps.
     */
    protected ReactNativeHost(Application application) {
    }

    public abstract boolean getUseDeveloperSupport();

    public abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }
}
