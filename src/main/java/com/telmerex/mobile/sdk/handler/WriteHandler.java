package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.codec.SessionCodec;
import com.telmerex.mobile.sdk.control.CommandExecutor.ReadyState;
import com.telmerex.mobile.sdk.control.ResponseException;
import com.telmerex.mobile.sdk.plugin.PluginCallback;
import com.telmerex.mobile.sdk.session.ConnectionContext;
import com.telmerex.mobile.sdk.session.InterfaceRegistry;
import com.telmerex.mobile.sdk.storage.FileAccessException;
import com.telmerex.mobile.sdk.storage.FileAccessor;
import com.telmerex.mobile.sdk.storage.FileHandle;

import java.util.Arrays;

/**
 * Write (0x03), in a read-write or write-only session: data is the offset (2 bytes) and the bytes to
 * write there, within the size of the file that writes go to (the selected file or its open
 * sub-file); they are stored at once and reported as a write of that file.
 */
public class WriteHandler {

    public byte[] handle(byte[] command, FileAccessor channel, InterfaceRegistry registry, PluginCallback listener, ConnectionContext context)
            throws ResponseException {
        SessionCodec.require(context, command, ReadyState.eLC_State_file_rw_authenticated, ReadyState.eLC_State_file_wo_authenticated);
        byte[] data = context.getSessionCodec().open(context, command);
        if (data.length < 2) throw SessionCodec.error(command, SessionCodec.WRONG_LENGTH);
        // The offset is big-endian, 0 to 65535. The rest of the data is the bytes to write,
        // possibly none.
        int offset = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
        byte[] bytes = Arrays.copyOfRange(data, 2, data.length);
        try {
            registry.checkNotBusy();
            // Writes go to the last session file: the sub-file Authenticate opened, or else the
            // selected file.
            FileHandle file = channel.open(context.getSessionFiles().getLast(), true);
            try {
                // The bound is the file size, whereas Read checks against the data length.
                if (offset + bytes.length > file.getSize()) throw SessionCodec.error(command, SessionCodec.DENIED);
                channel.write(file, offset, bytes);
            } finally {
                // Closed in finally, so a denied or failed write still closes the channel.
                channel.close();
            }
        } catch (FileAccessException e) {
            throw SessionCodec.error(command, SessionCodec.DENIED);
        }
        // Reported only once the write has gone through.
        SessionCodec.report(listener, context, false, offset, bytes.length);
        return context.getSessionCodec().seal(context, command, new byte[0]);
    }
}
