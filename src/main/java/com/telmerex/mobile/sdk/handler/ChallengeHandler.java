package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.codec.Decoder;
import com.telmerex.mobile.sdk.control.CommandExecutor.ReadyState;
import com.telmerex.mobile.sdk.control.ResponseException;
import com.telmerex.mobile.sdk.session.ConnectionContext;

/**
 * Challenge (0xF1): once a key is taken, answers a new random that the reader is to encrypt.
 */
public class ChallengeHandler {

    public byte[] handle(byte[] command, ConnectionContext context) throws ResponseException {
        Decoder.require(context, command, ReadyState.eLC_State_file_selected);
        Decoder.data(command, 0);
        if (!context.getDecoder().hasKey()) throw Decoder.error(command, Decoder.WRONG_STATE);
        byte[] challenge = context.getDecoder().newChallenge();
        context.setState(ReadyState.eLC_State_challenged);
        return Decoder.answer(command, challenge);
    }
}
