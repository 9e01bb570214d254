package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.codec.SessionCodec;
import com.telmerex.mobile.sdk.control.ResponseException;
import com.telmerex.mobile.sdk.session.ConnectionContext;
import com.telmerex.mobile.sdk.session.ConnectionException;
import com.telmerex.mobile.sdk.session.InterfaceRegistry;
import com.telmerex.mobile.sdk.storage.FileAccessor;

/**
 * Update (0x0B), in the session: data is a part of the reader's LC message, kept until the
 * transaction that ends it.
 */
public class UpdateHandler {

    public byte[] handle(byte[] command, FileAccessor channel, InterfaceRegistry registry, ConnectionContext context) throws ResponseException {
        SessionCodec.require(context, command, SessionCodec.AUTHENTICATED);
        try {
            // Parts are appended in arrival order until a Transaction takes them all; a
            // ConnectionException from the buffer is answered as denied.
            context.writeToBuffer(context.getSessionCodec().open(context, command));
        } catch (ConnectionException e) {
            throw SessionCodec.error(command, SessionCodec.DENIED);
        }
        return context.getSessionCodec().seal(context, command, new byte[0]);
    }
}
