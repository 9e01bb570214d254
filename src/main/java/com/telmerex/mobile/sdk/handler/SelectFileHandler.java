package com.telmerex.mobile.sdk.handler;

import com.telmerex.mobile.sdk.codec.SessionCodec;
import com.telmerex.mobile.sdk.config.PluginAddressingMode;
import com.telmerex.mobile.sdk.config.RegisteredFile;
import com.telmerex.mobile.sdk.control.CommandExecutor.KeyType;
import com.telmerex.mobile.sdk.control.CommandExecutor.ReadyState;
import com.telmerex.mobile.sdk.control.InterfaceManager;
import com.telmerex.mobile.sdk.control.ResponseException;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.plugin.PluginCallback;
import com.telmerex.mobile.sdk.session.ConnectionContext;
import com.telmerex.mobile.sdk.session.InterfaceRegistry;
import com.telmerex.mobile.sdk.session.PluginErrorException;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Select file (0x01): data is the reader's number (8 bytes; the designator it advertises), then a
 * file name, or nothing for the default file (of the project when the reader addresses a project
 * id). The file must be active and free for this interface; the session starts on it afresh and
 * the reader counts as connected, with the id it addressed as its system id. The answer holds the
 * device id.
 */
public class SelectFileHandler {

    public byte[] handle(byte[] command, InterfaceManager manager, InterfaceRegistry registry, PluginCallback listener, ConnectionContext context)
            throws ResponseException {
        // -1 accepts any length; at least the 8-byte reader number is needed.
        byte[] data = SessionCodec.data(command, -1);
        if (data.length < 8) throw SessionCodec.error(command, SessionCodec.WRONG_LENGTH);
        // The reader number is big-endian, as ByteBuffer reads by default.
        long readerNr = ByteBuffer.wrap(data).getLong();
        data = Arrays.copyOfRange(data, 8, data.length);
        RegisteredFile file;
        try {
            // A malformed name makes FileName throw; that is answered as a wrong length.
            file = data.length > 0 ? registry.getFile(new FileName(data))
                    : context.getMode() == PluginAddressingMode.ProjectIdMode ? registry.findProjectDefaultFile(context.getSourceId()) : registry.findGlobalDefaultFile();
        } catch (RuntimeException e) {
            throw SessionCodec.error(command, SessionCodec.WRONG_LENGTH);
        }
        // A file that is missing or not activated is not found.
        if (file == null || !file.isActivated()) throw SessionCodec.error(command, SessionCodec.NOT_FOUND);
        try {
            if (!manager.isTransactionAllowed(context.getSourceId(), context.getMode(), context.getType())) {
                throw SessionCodec.error(command, SessionCodec.DENIED);
            }
        } catch (PluginErrorException e) {
            throw SessionCodec.error(command, SessionCodec.DENIED);
        }
        // Selecting starts afresh: no key, sequence 0, and reads and writes go only to this file,
        // whatever an earlier session left.
        context.getSessionCodec().reset();
        context.setSequence(0);
        context.setKeyType(KeyType.eLC_KeyType_Unknown);
        context.replaceSessionFiles(file.getFileName());
        // If the context is not granted within the wait, the select is denied; the reset above has
        // already run by then.
        if (!registry.waitForContext(context, 1.0)) throw SessionCodec.error(command, SessionCodec.DENIED);
        // Set only once the context is held; Key and Challenge require this state.
        context.setState(ReadyState.eLC_State_file_selected);
        context.markActivity();
        // The source id is narrowed to int for the listener.
        listener.onFileSelected(context.getUuid(), readerNr, context.getMode(), (int) context.getSourceId(), context.getType());
        return SessionCodec.answer(command, registry.getDeviceId());
    }
}
