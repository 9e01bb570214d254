package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.codec.SessionCodec;
import com.telmerex.mobile.sdk.control.ResponseException;
import com.telmerex.mobile.sdk.session.ConnectionContext;
import com.telmerex.mobile.sdk.session.InterfaceRegistry;
import com.telmerex.mobile.sdk.storage.FileAccessor;

/**
 * Internal authenticate (0x0A): data is the reader's random; the answer is it encrypted with the
 * key, and the session key follows from both randoms.
 */
public class InternalAuthHandler {

    public byte[] handle(byte[] command, FileAccessor channel, InterfaceRegistry registry, ConnectionContext context) throws ResponseException {
        SessionCodec.require(context, command, SessionCodec.AUTHENTICATED);
        byte[] proof = context.getSessionCodec().startSession(SessionCodec.data(command, SessionCodec.BLOCK));
        // The sequence restarts at 0 with the new session key; the sealed commands that follow
        // count from there.
        context.setSequence(0);
        return SessionCodec.answer(command, proof);
    }
}
