package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.codec.SessionCodec;
import com.telmerex.mobile.sdk.control.CommandExecutor.ReadyState;
import com.telmerex.mobile.sdk.control.ResponseException;
import com.telmerex.mobile.sdk.session.ConnectionContext;

/**
 * Challenge (0xF1): once a key is taken, answers a new random that the reader is to encrypt.
 */
public class ChallengeHandler {

    public byte[] handle(byte[] command, ConnectionContext context) throws ResponseException {
        SessionCodec.require(context, command, ReadyState.eLC_State_file_selected);
        // Length 0: Challenge carries no data.
        SessionCodec.data(command, 0);
        if (!context.getSessionCodec().hasKey()) throw SessionCodec.error(command, SessionCodec.WRONG_STATE);
        byte[] challenge = context.getSessionCodec().newChallenge();
        // External authenticate accepts a proof only from this state.
        context.setState(ReadyState.eLC_State_challenged);
        return SessionCodec.answer(command, challenge);
    }
}
