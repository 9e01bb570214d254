/*
 * Gives React Native the list of native modules this package adds, which here holds a single
 * CynefenSDKModule bound to the given application context.
 */
package com.DalviLio.cynefen;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers CynefenSDKModule with React Native.
 */
public class CynefenSDKPackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Each call builds a new module on the context passed in.
        modules.add(new CynefenSDKModule(reactContext));
        return modules;
    }
}
