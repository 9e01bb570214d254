/*
 * Checked exception for plugin database failures, built from a message, a cause, or both.
 */
package com.telmerex.mobile.sdk.plugindb;

public class PluginException extends Exception {
    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }

    public PluginException(Throwable cause) {
        super(cause);
    }
}
