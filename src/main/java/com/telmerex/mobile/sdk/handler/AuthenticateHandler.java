package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.codec.SessionCodec;
import com.telmerex.mobile.sdk.control.ResponseException;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.session.ConnectionContext;
import com.telmerex.mobile.sdk.session.InterfaceRegistry;
import com.telmerex.mobile.sdk.storage.FileAccessor;
import com.telmerex.mobile.sdk.storage.FileHandle;

import java.nio.ByteBuffer;

/**
 * Authenticate (0x06), in the session: confirms the session key. With no data, reads and writes go
 * to the selected file; with the name of a sub-file of the selected file, they go to that sub-file.
 * The answer holds the key type and the data length (4 bytes) of the file they go to.
 */
public class AuthenticateHandler {

    public byte[] handle(byte[] command, FileAccessor channel, InterfaceRegistry registry, ConnectionContext context) throws ResponseException {
        SessionCodec.require(context, command, SessionCodec.AUTHENTICATED);
        byte[] data = context.getSessionCodec().open(context, command);
        FileName selected = context.peekFirstSessionFile();
        // Keeps only the selected file, dropping any sub-file opened before, so a call with no
        // data goes back to the selected file.
        context.replaceSessionFiles(selected);
        try {
            // A malformed name makes FileName throw; that is answered as a wrong length.
            if (data.length > 0) context.getSessionFiles().add(new FileName(data));
        } catch (RuntimeException e) {
            throw SessionCodec.error(command, SessionCodec.WRONG_LENGTH);
        }
        FileHandle file = SessionCodec.file(channel, context, command);
        // A named file must be a sub-file whose main file is the selected one; anything else is
        // not found.
        if (data.length > 0 && (file.isMainFile() || !selected.equals(file.getMainFileName()))) throw SessionCodec.error(command, SessionCodec.NOT_FOUND);
        // Five bytes, key type ordinal then data length, big-endian as ByteBuffer writes by
        // default: a length of 300 gives 00 00 01 2C.
        return context.getSessionCodec().seal(context, command,
                ByteBuffer.allocate(5).put((byte) context.getKeyType().ordinal()).putInt((int) file.getDataLength()).array());
    }
}
