package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.codec.Decoder;
import com.telmerex.mobile.sdk.control.ResponseException;
import com.telmerex.mobile.sdk.session.ConnectionContext;
import com.telmerex.mobile.sdk.session.InterfaceRegistry;
import com.telmerex.mobile.sdk.storage.FileAccessor;

import java.nio.ByteBuffer;

/**
 * Authenticate (0x06), in the session with no data: confirms the session key and answers the key
 * type and the selected file's data length (4 bytes).
 */
public class AuthenticateHandler {

    public byte[] handle(byte[] command, FileAccessor channel, InterfaceRegistry registry, ConnectionContext context) throws ResponseException {
        Decoder.require(context, command, Decoder.AUTHENTICATED);
        if (context.getDecoder().open(context, command).length != 0) throw Decoder.error(command, Decoder.WRONG_LENGTH);
        long length = Decoder.file(channel, context, command).getDataLength();
        return context.getDecoder().seal(context, command,
                ByteBuffer.allocate(5).put((byte) context.getListener().ordinal()).putInt((int) length).array());
    }
}
