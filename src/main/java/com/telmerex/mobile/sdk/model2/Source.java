/*
 * Message sources; MessageFilter accepts MOB and HOST and rejects UNKNOWN.
 */
package com.telmerex.mobile.sdk.model2;

public enum Source {

    UNKNOWN("UNKNOWN"),

    MOB("MOB"),

    HOST("HOST");

    private String value;

    Source(String value) {
        this.value = value;
    }
}
