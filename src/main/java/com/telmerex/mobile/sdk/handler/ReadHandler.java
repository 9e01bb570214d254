package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.codec.SessionCodec;
import com.telmerex.mobile.sdk.control.CommandExecutor.ReadyState;
import com.telmerex.mobile.sdk.control.ResponseException;
import com.telmerex.mobile.sdk.plugin.PluginCallback;
import com.telmerex.mobile.sdk.session.ConnectionContext;
import com.telmerex.mobile.sdk.session.InterfaceRegistry;
import com.telmerex.mobile.sdk.storage.FileAccessor;
import com.telmerex.mobile.sdk.storage.FileHandle;

/**
 * Read (0x07), in a read-write or read-only session: data is the offset (2 bytes) and the length
 * (1 byte); the answer is that part of the data of the file that reads go to (the selected file or
 * its open sub-file). A read that reaches the end of the data is reported as a read of that file.
 */
public class ReadHandler {

    public byte[] handle(byte[] command, FileAccessor channel, InterfaceRegistry registry, PluginCallback listener, ConnectionContext context)
            throws ResponseException {
        SessionCodec.require(context, command, ReadyState.eLC_State_file_rw_authenticated, ReadyState.eLC_State_file_ro_authenticated);
        byte[] data = context.getSessionCodec().open(context, command);
        if (data.length != 3) throw SessionCodec.error(command, SessionCodec.WRONG_LENGTH);
        // Offset is big-endian: the bytes 01 2C give 300. Length is 0 to 255.
        int offset = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
        int length = data[2] & 0xFF;
        FileHandle file = SessionCodec.file(channel, context, command);
        // Both parts are small (below 65536 and 256), so the sum cannot overflow; a read past the
        // data length is denied.
        if (offset + length > file.getDataLength()) throw SessionCodec.error(command, SessionCodec.DENIED);
        byte[] answer = context.getSessionCodec().seal(context, command, file.readData(offset, length));
        // Only a read ending exactly at the end of the data is reported, so a reader reading in
        // parts is reported once.
        if (offset + length == file.getDataLength()) {
            SessionCodec.report(listener, context, true, offset, length);
        }
        return answer;
    }
}
