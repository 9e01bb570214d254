/*
 * Gives React Native the list of native modules this package adds, which here holds a single
 * DormakabaNativeModule bound to the given application context.
 */
package com.DalviLio;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers DormakabaNativeModule with React Native.
 */
public class DormakabaNativePackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Each call builds a new module on the context passed in, so the module belongs to that
        // context.
        modules.add(new DormakabaNativeModule(reactContext));
        return modules;
    }
}
