package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.codec.SessionCodec;
import com.telmerex.mobile.sdk.control.ResponseException;
import com.telmerex.mobile.sdk.plugin.PluginCallback;
import com.telmerex.mobile.sdk.session.ConnectionContext;
import com.telmerex.mobile.sdk.session.InterfaceRegistry;
import com.telmerex.mobile.sdk.storage.FileAccessor;

/**
 * Change key (0x04), in the session: data is a new random (16 bytes); after the answer the session
 * key is the session key over it.
 */
public class ChangeKeyHandler {

    public byte[] handle(byte[] command, FileAccessor channel, InterfaceRegistry registry, PluginCallback listener, ConnectionContext context)
            throws ResponseException {
        SessionCodec.require(context, command, SessionCodec.AUTHENTICATED);
        byte[] random = context.getSessionCodec().open(context, command);
        if (random.length != SessionCodec.BLOCK) throw SessionCodec.error(command, SessionCodec.WRONG_LENGTH);
        // Sealed before rekey so the reader can open the answer with the key it sent the command
        // under; rekeying first would seal it under the new key.
        byte[] answer = context.getSessionCodec().seal(context, command, new byte[0]);
        context.getSessionCodec().rekey(random);
        return answer;
    }
}
