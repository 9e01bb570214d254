package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.codec.SessionCodec;
import com.telmerex.mobile.sdk.control.CommandExecutor.KeyType;
import com.telmerex.mobile.sdk.control.CommandExecutor.ReadyState;
import com.telmerex.mobile.sdk.control.ResponseException;
import com.telmerex.mobile.sdk.session.ConnectionContext;
import com.telmerex.mobile.sdk.session.InterfaceRegistry;
import com.telmerex.mobile.sdk.storage.FileAccessException;
import com.telmerex.mobile.sdk.storage.FileAccessor;
import com.telmerex.mobile.sdk.storage.FileHandle;

/**
 * Key (0xF0): data is the key type (1 read-write, 2 read-only, 3 write-only); the session takes the
 * selected file's key of that type, and reads and writes go to the selected file. The answer holds
 * the file's key derivation info, from which the reader derives its key.
 */
public class KeyHandler {

    public byte[] handle(byte[] command, FileAccessor channel, InterfaceRegistry registry, ConnectionContext context) throws ResponseException {
        SessionCodec.require(context, command, ReadyState.eLC_State_file_selected);
        byte[] data = SessionCodec.data(command, 1);
        // Only 1, 2 or 3 are taken; any other value is answered as a wrong length.
        if (data[0] < 1 || data[0] > 3) throw SessionCodec.error(command, SessionCodec.WRONG_LENGTH);
        try {
            // Refused while the registry is busy, before any session state changes.
            registry.checkNotBusy();
        } catch (FileAccessException e) {
            throw SessionCodec.error(command, SessionCodec.DENIED);
        }
        context.replaceSessionFiles(context.peekFirstSessionFile());
        FileHandle file = SessionCodec.file(channel, context, command);
        // The byte indexes KeyType.values() directly, so the enum must keep read-write, read-only
        // and write-only at ordinals 1, 2 and 3.
        KeyType type = KeyType.values()[data[0]];
        byte[] key = type == KeyType.eLC_KeyType_RW ? file.getK2RWHash() : type == KeyType.eLC_KeyType_RO ? file.getK2ROHash() : file.getK2WOHash();
        // Resets before setting the key, so a challenge or session key from an earlier key does
        // not carry over.
        context.getSessionCodec().reset();
        context.getSessionCodec().setKey(key);
        context.setKeyType(type);
        return SessionCodec.answer(command, file.getKeyDeriveInfo());
    }
}
