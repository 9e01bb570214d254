/*
 * Message destinations; MessageFilter rejects UNKNOWN and copies fileInfo only for LCPROJ.
 */
package com.telmerex.mobile.sdk.model2;

public enum Destination {

    UNKNOWN("UNKNOWN"),

    LCMOB("LCMOB"),

    LCPROJ("LCPROJ");

    private String value;

    Destination(String value) {
        this.value = value;
    }
}
