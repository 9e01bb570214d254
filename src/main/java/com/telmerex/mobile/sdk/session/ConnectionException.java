/*
 * Checked exception pairing a PluginErrorCode with a message; ConnectionContext throws it when a
 * queue is full and on tag buffer failures.
 */
package com.telmerex.mobile.sdk.session;

import com.telmerex.mobile.sdk.config.PluginErrorCode;

public class ConnectionException extends Exception
{
    private PluginErrorCode errorCode;

    public ConnectionException(PluginErrorCode code, String message)
    {
        super(message);
        errorCode = code;
    }

    public PluginErrorCode getErrorCode()
    {
        return errorCode;
    }
}
