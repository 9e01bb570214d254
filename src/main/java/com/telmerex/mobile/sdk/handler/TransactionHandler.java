package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.codec.SessionCodec;
import com.telmerex.mobile.sdk.config.FileKeyMode;
import com.telmerex.mobile.sdk.control.ResponseException;
import com.telmerex.mobile.sdk.plugin.PluginCallback;
import com.telmerex.mobile.sdk.session.ConnectionContext;
import com.telmerex.mobile.sdk.session.InterfaceRegistry;
import com.telmerex.mobile.sdk.storage.FileAccessor;

import java.nio.ByteBuffer;

/**
 * Transaction (0x08), in the session: data is the key mode (0 plain, 1 encrypted) and the last part
 * of the reader's LC message, which is handed on whole; the answer is the next LC message queued
 * for the reader in that mode, or nothing. With mode 2 the message is for the backend: the SDK
 * keeps it for the selected file, to be sent with the next sync, and the answer is empty.
 */
public class TransactionHandler {
    private static final byte BACKEND = 2;

    public byte[] handle(byte[] command, FileAccessor channel, InterfaceRegistry registry, PluginCallback listener, ConnectionContext context)
            throws ResponseException {
        SessionCodec.require(context, command, SessionCodec.AUTHENTICATED);
        byte[] data = context.getSessionCodec().open(context, command);
        // The mode byte must be 0, 1 or 2; no data, or any other value, is answered as a wrong
        // length.
        if (data.length < 1 || data[0] < 0 || data[0] > BACKEND) throw SessionCodec.error(command, SessionCodec.WRONG_LENGTH);
        // Parts kept by Update come first. The buffer is cleared before any listener runs, so a
        // refused message is not carried into the next transaction.
        byte[] buffered = context.getBufferBytes();
        context.resetBuffer();
        // The mode byte is dropped: 30 buffered bytes and 11 data bytes give a 40-byte message.
        byte[] message = ByteBuffer.allocate(buffered.length + data.length - 1).put(buffered).put(data, 1, data.length - 1).array();
        if (data[0] == BACKEND) {
            // A false from the listener denies the command; the message has already left the
            // buffer.
            if (!listener.onLcMessageForBackend(message, context.getType(), context.peekFirstSessionFile(), context.getUuid())) {
                throw SessionCodec.error(command, SessionCodec.DENIED);
            }
            return context.getSessionCodec().seal(context, command, new byte[0]);
        }
        // Modes 0 and 1 index FileKeyMode.values(), so the enum must keep plain at 0 and encrypted
        // at 1.
        FileKeyMode mode = FileKeyMode.values()[data[0]];
        // An empty message is not reported, but the reply is still fetched.
        if (message.length > 0) listener.onLcMessageReceived(message, mode, context.getType(), context.getUuid());
        byte[] reply = context.receiveMessageOfType(mode);
        if (reply.length > 0) listener.onLcMessageSent(mode, context.getType(), context.getUuid());
        return context.getSessionCodec().seal(context, command, reply);
    }
}
