/*
 * Routes length-prefixed command frames from a session source to per-command handlers and shapes
 * the reply. processCommand looks up the ConnectionContext for the source and activates it with
 * the session UUID. It then stamps the source id and mode on the context and raises a
 * pending-answer flag. dispatch checks the frame and picks a handler by its second byte. For HCE
 * sources the reply goes out through InterfaceManager.transmit and null is returned, while other
 * sources receive the reply as the return value. finishSession follows a reply: it clears the
 * pending flag and, once the context is complete, suspends an HCE interface or stops any other.
 */
package com.telmerex.mobile.sdk.control;

import com.telmerex.mobile.sdk.config.PluginAddressingMode;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.handler.AuthenticateHandler;
import com.telmerex.mobile.sdk.handler.ChallengeHandler;
import com.telmerex.mobile.sdk.handler.ChangeKeyHandler;
import com.telmerex.mobile.sdk.handler.ExternalAuthHandler;
import com.telmerex.mobile.sdk.handler.InternalAuthHandler;
import com.telmerex.mobile.sdk.handler.KeyHandler;
import com.telmerex.mobile.sdk.handler.ReadHandler;
import com.telmerex.mobile.sdk.handler.ReadRecordHandler;
import com.telmerex.mobile.sdk.handler.SearchHandler;
import com.telmerex.mobile.sdk.handler.SelectFileHandler;
import com.telmerex.mobile.sdk.handler.TransactionHandler;
import com.telmerex.mobile.sdk.handler.UpdateHandler;
import com.telmerex.mobile.sdk.handler.WriteHandler;
import com.telmerex.mobile.sdk.plugin.PluginCallback;
import com.telmerex.mobile.sdk.session.ConnectionContext;
import com.telmerex.mobile.sdk.session.InterfaceRegistry;
import com.telmerex.mobile.sdk.storage.FileAccessor;

import java.util.UUID;

public class CommandExecutor {

    // FILE ACCESS
    private final static int eLC_Cmd_select = 0x01;
    /**
     * Casting 0xF0 to byte stores -16, not 240. dispatch switches on a signed byte, so a command
     * byte 0xF0 arrives as -16 and matches this label only because of the cast.
     */
    private final static int eLC_Cmd_key = (byte) 0xF0;

    /**
     * The same cast stores -15 here. Without it the label 241 would not fit in a byte and the
     * switch in dispatch would not compile.
     */
    private final static int eLC_Cmd_challenge = (byte) 0xF1;

    private final static int eLC_Cmd_read = 0x07;
    private final static int eLC_Cmd_write = 0x03;
    private final static int eLC_Cmd_transact = 0x08;

    private final static int eLC_Cmd_internal_auth = 0x0a;
    private final static int eLC_Cmd_external_auth = 0x05;
    private final static int eLC_Cmd_authenticate = 0x06;
    private final static int eLC_Cmd_change_key = 0x04;

    // RECORD ACCESS
    private final static int eLC_Cmd_read_record = 0x02;
    private final static int eLC_Cmd_update = 0x0B;
    private final static int eLC_Cmd_search = 0x09;

    // INTERFACES
    private final InterfaceManager interfaceManager;
    /**
     * getContext(source) is the only lookup made here, so every session from one source shares one
     * ConnectionContext.
     */
    private final InterfaceRegistry sessions;
    /**
     * Handlers receive this callback; inside dispatch the plain name context means
     * the session's ConnectionContext.
     */
    private final PluginCallback callback;
    /**
     * Passed on to the file-backed handlers; the executor itself never reads or writes through it.
     */
    private final FileAccessor channel;

    // HANDLER
    private final SelectFileHandler selectFileHandler;
    /**
     * The constructor creates each handler once and reuses it for every command, so any state a
     * handler keeps lasts across commands and sessions.
     */
    private final KeyHandler keyHandler;
    private final ChallengeHandler challengeHandler;
    private final ExternalAuthHandler externalAuthHandler;
    private final WriteHandler writeHandler;
    private final ReadHandler readHandler;
    private final InternalAuthHandler internalAuthHandler;
    private final ReadRecordHandler readRecordHandler;
    private final AuthenticateHandler authenticateHandler;
    private final UpdateHandler updateHandler;
    private final SearchHandler searchHandler;
    private final ChangeKeyHandler changeKeyHandler;
    private final TransactionHandler transactionHandler;

    /**
     * Stores the four collaborators as given, with no null checks, and builds one instance of
     * every handler; nothing runs until processCommand is called.
     */
    public CommandExecutor(
            InterfaceManager interfaceManager,
            FileAccessor channel,
            PluginCallback callback,
            InterfaceRegistry sessions) {

        this.interfaceManager = interfaceManager;
        this.sessions = sessions;
        this.callback = callback;
        this.channel = channel;

        // INITIALIZE HANDLER
        selectFileHandler = new SelectFileHandler();
        keyHandler = new KeyHandler();
        challengeHandler = new ChallengeHandler();
        externalAuthHandler = new ExternalAuthHandler();
        writeHandler = new WriteHandler();
        readHandler = new ReadHandler();
        internalAuthHandler = new InternalAuthHandler();
        readRecordHandler = new ReadRecordHandler();
        authenticateHandler = new AuthenticateHandler();
        updateHandler = new UpdateHandler();
        searchHandler = new SearchHandler();
        changeKeyHandler = new ChangeKeyHandler();
        transactionHandler = new TransactionHandler();

    }
    ///////////////////////////////////////////////////////////////////////

    public void reset() {

    }

    /**
     * Return true, if the executor has a session for the given source.
     *
     * @param sourceId      The id under the addressing mode.
     * @param mode          The addressing mode.
     * @param source        The source system.
     * @param session       The session identifier.
     *
     * @return True in case of a session.
     */
    public boolean hasSession(
            long sourceId,
            PluginAddressingMode mode,
            PluginInterfaceSource source,
            UUID session) {

        // Only the source decides the result; source id, mode and session identifier are not
        // consulted.
        return sessions.getContext(source) != null;
    }

    /**
     * Finish the current session with the local part.
     *
     * @param sourceId      The id under the addressing mode.
     * @param mode          The addressing mode.
     * @param source        The source system.
     * @param session       The session identifier.
     * @param outData       The payload.
     */
    public void finishSession(
            long sourceId,
            PluginAddressingMode mode,
            PluginInterfaceSource source,
            UUID session,
            byte[] outData) {

        // The source id and mode used to stop or suspend come from the context, as stamped by the
        // last processCommand, not from this method's arguments.
        final ConnectionContext sessionContext = sessions.getContext(source);
        if (sessionContext == null) {
            // With no context for the source there is nothing to finish, and the call does
            // nothing.
            return;
        }

        // Cleared before the completion check, so the flag drops even when the session stays open.
        sessionContext.setPendingAnswer(false);
        if (sessionContext.isComplete()) {
            // HCE interfaces are suspended; every other source is stopped.
            if (source == PluginInterfaceSource.HCE) {
                interfaceManager.suspend(
                        sessionContext.getSourceId(),
                        sessionContext.getMode(),
                        source);

            } else {
                interfaceManager.stop(
                        sessionContext.getSourceId(),
                        sessionContext.getMode(),
                        source);
            }

            // Resetting the flag keeps a second finishSession from stopping or suspending the
            // interface again until the context is marked complete anew.
            sessionContext.setComplete(false);
        }
    }

    /**
     * Process a command.
     *
     * @param sourceId      The id under the addressing mode.
     * @param mode          The addressing mode.
     * @param source        The source system.
     * @param session       The session identifier.
     * @param command       The command buffer.
     * @return Return the response buffer.
     */
    public byte[] processCommand(
            long sourceId,
            PluginAddressingMode mode,
            PluginInterfaceSource source,
            UUID session,
            byte[] command) {

        // RESOLVE SESSION CONTEXT
        final ConnectionContext sessionContext = sessions.getContext(source);
        // Null here means no reply at all; a non-HCE caller cannot tell it apart from other null
        // replies.
        if (sessionContext == null) {
            return null;
        }

        // CALL ACTIVATION CALLBACK
        if (!sessions.activateContext(sessionContext, session)) {
            // A refused activation drops the command before the context is touched, so its source
            // id, mode and pending flag keep their earlier values.
            return null;
        }

        // SETUP SESSION CONTEXT
        sessionContext.setSourceId(sourceId);
        // Stamped before dispatch so the handlers, and the later finishSession, see this command's
        // source id and mode.
        sessionContext.setMode(mode);
        // Raised for every dispatched command, error replies included; only finishSession lowers
        // it.
        sessionContext.setPendingAnswer(true);

        // DISPATCH COMMAND
        final byte[] response = dispatch(sessionContext, command);

        // SEND BY AVAILABILITY
        if (source == PluginInterfaceSource.HCE) {
            // The reply goes out with the caller's own ids rather than the context's.
            interfaceManager.transmit(
                    source,
                    sourceId,
                    mode,
                    session,
                    response);

            // HCE callers always get null back because the answer has already been sent.
            return null;

        } else {
            return response;
        }
    }

    /**
     * Dispatch a command.
     *
     * @param command       The command buffer.
     * @return Return the response buffer.
     */
    private byte[] dispatch(
            ConnectionContext context,
            byte[] command) {

        byte[] response;
        try {
            // A null frame, a frame shorter than two bytes, or a frame whose first byte disagrees
            // with its length each raise ResponseException with status 1. That exception's payload
            // then becomes the reply.
            if (command == null) {
                throw new ResponseException((byte) 1);
            }

            if (command.length < 2) {
                throw new ResponseException((byte) 1);
            }

            // The first byte counts the bytes after it. For {0x02, 0x07, 0x00} this gives 2 + 1 =
            // 3, which matches the length. Since one byte can count at most 255, frames of at most
            // 256 bytes can pass.
            final int expectedLength = (0xFF & command[0]) + 1;
            if (expectedLength != command.length) {
                throw new ResponseException((byte) 1);
            }

            // Masking and casting back yields the same signed byte, so 0xF0 becomes -16 and meets
            // the eLC_Cmd_key label.
            final byte cmd = (byte) (0xFF & command[1]);
            switch (cmd) {

                // SELECT FILE
                case eLC_Cmd_select: {
                    // Only the select handler also receives the interface manager.
                    response = selectFileHandler.handle(
                            command, interfaceManager, sessions, this.callback, context);

                    break;
                }

                // CHALLENGE COMMAND
                case eLC_Cmd_challenge: {
                    response = challengeHandler.handle(command, context);
                    break;
                }

                // KEY COMMAND
                case eLC_Cmd_key: {
                    response = keyHandler.handle(command, channel, sessions, context);
                    break;
                }

                // EXTERNAL AUTHENTICATE COMMAND
                case eLC_Cmd_external_auth: {
                    response = externalAuthHandler.handle(command, this.callback, context);
                    break;
                }

                // WRITE COMMAND
                case eLC_Cmd_write: {
                    response = writeHandler.handle(command, channel, sessions, this.callback, context);
                    break;
                }

                // READ COMMAND
                case eLC_Cmd_read: {
                    response = readHandler.handle(command, channel, sessions, this.callback, context);
                    break;
                }

                // INTERNAL AUTHENTICATE COMMAND
                case eLC_Cmd_internal_auth: {
                    response = internalAuthHandler.handle(command, channel, sessions, context);
                    break;
                }

                // READ RECORD COMMAND
                case eLC_Cmd_read_record: {
                    response = readRecordHandler.handle(command, channel, sessions, context);
                    break;
                }

                // AUTHENTICATE COMMAND
                case eLC_Cmd_authenticate: {
                    response = authenticateHandler.handle(command, channel, sessions, context);
                    break;
                }

                // UPDATE COMMAND
                case eLC_Cmd_update: {
                    response = updateHandler.handle(command, channel, sessions, context);
                    break;
                }

                // SEARCH COMMAND
                case eLC_Cmd_search: {
                    response = searchHandler.handle(command, this.callback, context);
                    break;
                }

                // CHANGE KEY COMMAND
                case eLC_Cmd_change_key: {
                    response = changeKeyHandler.handle(command, channel, sessions, this.callback, context);
                    break;
                }

                // TRANSACTION COMMAND
                case eLC_Cmd_transact: {
                    response = transactionHandler.handle(command, channel, sessions, this.callback, context);
                    break;
                }

                // UNKNOWN COMMAND
                default: {
                    // A command byte with no case gets an error frame instead of an exception, so
                    // the context state is left as it was.
                    response = unknownCommand(command);
                    break;
                }
            }

        } catch (ResponseException e) {
            // -15 equals the value of eLC_Cmd_challenge. That status puts the context back to
            // file-selected, and every other status puts it back to ready.
            if (e.getStatus() == -15) {
                context.setState(ReadyState.eLC_State_file_selected);

            } else {
                context.setState(ReadyState.eLC_State_ready);
            }

            // Only ResponseException is caught; any other exception from a handler propagates to
            // processCommand's caller.
            response = e.getPayload();
        }

        return response;
    }

    /**
     * Unknown command response routine.
     *
     * @param command The command buffer.
     * @return Return the response buffer.
     */
    private byte[] unknownCommand(byte[] command) {
        // Framed like a command: the first byte, 2, counts the two bytes after it (the echoed
        // command byte and 0x05). Reading command[1] is fine because dispatch has already checked
        // the length is at least 2.
        return new byte[] {
                0x02,
                command[1],
                0x05,
        };
    }

    ///////////////////////////////////////////////////////////////////////
    public enum ReadyState {
        /**
         * Only eLC_State_ready and eLC_State_file_selected are assigned in this class, both in
         * dispatch's error handling.
         */
        eLC_State_ready,
        eLC_State_file_selected,
        eLC_State_challenged,
        eLC_State_file_rw_authenticated,
        eLC_State_file_ro_authenticated,
        eLC_State_file_wo_authenticated,
    }

    public enum KeyType {
        eLC_KeyType_Unknown,
        eLC_KeyType_RW,
        eLC_KeyType_RO,
        eLC_KeyType_WO
    }
}
