/*
 * Checked exception wrapping an underlying cause, thrown by CardStore's methods.
 */
package com.telmerex.mobile.sdk.storage4;

public class StoreException extends Exception {

    public StoreException(Throwable t) {
        super(t);
    }
}
