/*
 * Lists three confirmation methods, each storing an identical string value.
 */
package com.telmerex.mobile.sdk.model2;

public enum ConfirmationMethod {

    EMAIL("EMAIL"),
    SMS("SMS"),
    NONE("NONE");

    private String value;

    ConfirmationMethod(String value) {
        this.value = value;
    }
}
