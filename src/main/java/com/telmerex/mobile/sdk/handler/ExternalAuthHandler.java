/*
 * Checks the reader's answer to the pending challenge. It runs only in the challenged state and
 * verifies the proof through the session codec. On success it moves the connection to the
 * authenticated state that matches the key type chosen earlier by the key command. On failure it
 * resets the codec, reports the error to the listener and throws an authentication-failed
 * response.
 */
package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.codec.SessionCodec;
import com.telmerex.mobile.sdk.config.PluginErrorCode;
import com.telmerex.mobile.sdk.control.CommandExecutor.ReadyState;
import com.telmerex.mobile.sdk.control.ResponseException;
import com.telmerex.mobile.sdk.plugin.PluginCallback;
import com.telmerex.mobile.sdk.session.ConnectionContext;
import com.telmerex.mobile.sdk.util.Base64Codec;

/**
 * External authenticate (0x05): data is the challenge encrypted with the key. A right proof
 * authenticates the reader for the key's type; a wrong one is reported as a reader error.
 */
public class ExternalAuthHandler {

    public byte[] handle(byte[] command, PluginCallback listener, ConnectionContext context) throws ResponseException {
        SessionCodec.require(context, command, ReadyState.eLC_State_challenged);
        if (!context.getSessionCodec().checkProof(SessionCodec.data(command, SessionCodec.BLOCK))) {
            // The codec is reset before the error is reported and thrown, so a later attempt
            // starts from a reset codec.
            context.getSessionCodec().reset();
            listener.onError(Base64Codec.createError(PluginErrorCode.GENERAL_ERROR, "Reader authentication failed"), context.getUuid(), context.getType());
            throw SessionCodec.error(command, SessionCodec.AUTH_FAILED);
        }
        switch (context.getKeyType()) {
            case eLC_KeyType_RW:
                context.setState(ReadyState.eLC_State_file_rw_authenticated);
                break;
            case eLC_KeyType_RO:
                context.setState(ReadyState.eLC_State_file_ro_authenticated);
                break;
            // Any key type other than read-write and read-only, write-only included, leads to the
            // write-only state.
            default:
                context.setState(ReadyState.eLC_State_file_wo_authenticated);
        }
        return SessionCodec.answer(command, new byte[0]);
    }
}
