/*
 * Stand-in for React Native (com.facebook.react), whose runtime is native and does not run on the
 * JVM: only the members that the app calls.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array handed to JavaScript, kept here as a plain Java list; maps become Java maps. */
public class WritableNativeArray implements WritableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    @Override
    public void pushMap(WritableMap map) {
        // Copies the map, whereas React Native consumes it.
        values.add(map.toHashMap());
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(values);
    }
}
