package com.telmerex.mobile.sdk;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements an interface by recording each call as "Type.method[args]" and answering with the
 * type's default value.
 */
public final class Recorder {

    /**
     * Filled from listener threads; every access locks the list itself.
     */
    public final List<String> calls = new ArrayList<>();

    public <T> T of(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                // equals, hashCode and toString are answered here and never recorded. Proxies
                // therefore compare by identity and do not show up among the calls.
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return type.getSimpleName();
            }
            synchronized (calls) {
                calls.add(type.getSimpleName() + "." + method.getName() + (args == null ? "" : Arrays.toString(args)));
            }
            Class<?> r = method.getReturnType();
            // A null return for a primitive return type makes the proxy throw, so boolean, int and
            // long get zero values.
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
        }));
    }

    /**
     * The calls so far, once there are at least count of them (listeners are called on other
     * threads), sorted.
     */
    public List<String> await(int count) throws InterruptedException {
        // Polls for up to 200 × 10 ms = 2 s. If fewer calls arrive, it still returns what it has,
        // and the caller's assertion fails on that list.
        for (int i = 0; i < 200; i++) {
            synchronized (calls) {
                if (calls.size() >= count) {
                    break;
                }
            }
            Thread.sleep(10);
        }
        // A short extra wait so a surplus late call shows up in the list instead of leaking into
        // the next await.
        Thread.sleep(50);
        synchronized (calls) {
            List<String> sorted = new ArrayList<>(calls);
            // Sorted because the order of arrival across threads is not fixed. Expected lists are
            // therefore in alphabetical order, not call order.
            sorted.sort(null);
            // Cleared so the next await counts only new calls.
            calls.clear();
            return sorted;
        }
    }
}
