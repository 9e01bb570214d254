package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.codec.SessionCodec;
import com.telmerex.mobile.sdk.control.ResponseException;
import com.telmerex.mobile.sdk.plugin.PluginCallback;
import com.telmerex.mobile.sdk.session.ConnectionContext;

/**
 * Search (0x09), in the session: the reader asks the app for a password; data is its request. The
 * app answers with a message that the reader reads as a record.
 */
public class SearchHandler {

    public byte[] handle(byte[] command, PluginCallback listener, ConnectionContext context) throws ResponseException {
        SessionCodec.require(context, command, SessionCodec.AUTHENTICATED);
        // The app's reply is not in this answer; the reader fetches it later with Read record.
        listener.onPasswordRequest(context.getSessionCodec().open(context, command), context.getType(), context.getUuid());
        return context.getSessionCodec().seal(context, command, new byte[0]);
    }
}
