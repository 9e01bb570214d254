package com.telmerex.mobile.sdk.rf;

import com.telmerex.mobile.sdk.config.PluginErrorCode;

/**
 * A failure of the plugin's RF control, with its plugin error code and message.
 */
public abstract class RfException extends Exception {

    /**
     * Subclasses supply the error code, and the message that getErrorMessage returns.
     */
    protected RfException(String message) {
        super(message);
    }

    public abstract PluginErrorCode getErrorCode();

    public abstract String getErrorMessage();
}
