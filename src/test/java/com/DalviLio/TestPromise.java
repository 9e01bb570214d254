/*
 * Every resolve and reject path ends in one counter increment, and the Throwable and message-only
 * rejections forward to the two-argument form, so resolved() can demand exactly one settlement and
 * then judge it by both code and message being null.
 */
package com.DalviLio;

import com.facebook.react.bridge.Promise;

/** Records how a module settled its promise, and fails a test that settles one twice. */
public class TestPromise implements Promise {
    public Object value;
    public String code;
    public String message;
    public int settled;

    @Override
    public void resolve(Object value) {
        this.value = value;
        settled++;
    }

    @Override
    public void reject(String code, String message) {
        this.code = code;
        this.message = message;
        settled++;
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, throwable.getMessage());
    }

    @Override
    public void reject(String message) {
        reject(null, message);
    }

    public boolean resolved() {
        if (settled != 1) {
            throw new AssertionError("settled " + settled + " times; last rejection " + code + ": " + message);
        }
        return code == null && message == null;
    }
}
