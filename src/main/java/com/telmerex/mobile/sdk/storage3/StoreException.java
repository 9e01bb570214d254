/*
 * Storage failure type, a PluginException, built from a message, a message with a cause, or only a
 * cause.
 */
package com.telmerex.mobile.sdk.storage3;

import com.telmerex.mobile.sdk.plugindb.PluginException;

public class StoreException extends PluginException {
    public StoreException(String message) {
        super(message);
    }

    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public StoreException(Throwable cause) {
        super(cause);
    }
}
