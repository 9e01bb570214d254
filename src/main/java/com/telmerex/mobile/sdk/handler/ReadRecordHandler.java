package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.codec.SessionCodec;
import com.telmerex.mobile.sdk.control.ResponseException;
import com.telmerex.mobile.sdk.session.ConnectionContext;
import com.telmerex.mobile.sdk.session.InterfaceRegistry;
import com.telmerex.mobile.sdk.storage.FileAccessor;

/**
 * Read record (0x02), in the session with no data: answers the next message the app queued for the
 * reader (such as a password), or nothing.
 */
public class ReadRecordHandler {

    public byte[] handle(byte[] command, FileAccessor channel, InterfaceRegistry registry, ConnectionContext context) throws ResponseException {
        SessionCodec.require(context, command, SessionCodec.AUTHENTICATED);
        if (context.getSessionCodec().open(context, command).length != 0) throw SessionCodec.error(command, SessionCodec.WRONG_LENGTH);
        // The message comes from the context; it is sealed even when empty.
        return context.getSessionCodec().seal(context, command, context.receiveMessage());
    }
}
