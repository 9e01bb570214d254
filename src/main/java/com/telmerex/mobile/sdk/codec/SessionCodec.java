package com.telmerex.mobile.sdk.codec;

import com.telmerex.mobile.sdk.control.CommandExecutor.ReadyState;
import com.telmerex.mobile.sdk.control.ResponseException;
import com.telmerex.mobile.sdk.init.InitializationException;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.plugin.PluginCallback;
import com.telmerex.mobile.sdk.session.ConnectionContext;
import com.telmerex.mobile.sdk.storage.FileAccessException;
import com.telmerex.mobile.sdk.storage.FileAccessor;
import com.telmerex.mobile.sdk.storage.FileHandle;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reader protocol's frames and the keys of one session.
 * A frame is a length byte (the count of the bytes after it), the command byte and its data; the
 * answer repeats the command byte and adds a status byte before its data.
 * A file's key for a key type is the hash of the reader's key (the first 16 bytes of its SHA-256
 * digest), as the file's key hashes hold it. The reader proves the key by encrypting the mobile's
 * challenge (AES), the mobile by encrypting the reader's random; the session key is the key over
 * both randoms XORed. In the session the data of each frame and of each OK answer ends with a MAC:
 * the first 8 bytes of HMAC-SHA256 under the session key over the sequence number (4 bytes), the
 * command byte and the data (for an answer: the status byte and the data). Each answer moves the
 * sequence number on; a wrong MAC ends the session.
 * Reads and writes go to the selected file, or to the sub-file of it that the session opened,
 * which the selected file's keys cover.
 */
public class SessionCodec {
    /**
     * Status bytes of an answer; OK answers carry data, and the others carry none.
     */
    public static final byte OK = 0;
    public static final byte WRONG_LENGTH = 1;
    public static final byte WRONG_STATE = 2;
    public static final byte NOT_FOUND = 3;
    public static final byte AUTH_FAILED = 4;
    public static final byte DENIED = 6;
    /**
     * One AES block; challenges, randoms and hashed keys are all this long.
     */
    public static final int BLOCK = 16;
    public static final int MAC = 8;
    /**
     * The three authenticated states, for passing to require.
     */
    public static final ReadyState[] AUTHENTICATED = {ReadyState.eLC_State_file_rw_authenticated,
            ReadyState.eLC_State_file_ro_authenticated, ReadyState.eLC_State_file_wo_authenticated};

    private final SecureRandom random = new SecureRandom();
    private byte[] key;
    private byte[] challenge;
    private byte[] sessionKey;

    /**
     * Fetches both algorithms once, so a device without them fails here with
     * InitializationException rather than later with IllegalStateException.
     */
    public SessionCodec() throws InitializationException {
        try {
            Cipher.getInstance("AES/ECB/NoPadding");
            Mac.getInstance("HmacSHA256");
        } catch (GeneralSecurityException e) {
            throw new InitializationException(e);
        }
    }

    /**
     * Clears all three together, so hasKey and inSession both become false.
     */
    public synchronized void reset() {
        key = null;
        challenge = null;
        sessionKey = null;
    }

    public synchronized void setKey(byte[] key) {
        // Copies the array, so later changes to the caller's array cannot change the key.
        this.key = key.clone();
    }

    public synchronized boolean hasKey() {
        return key != null;
    }

    /**
     * A new challenge for the reader.
     */
    public synchronized byte[] newChallenge() {
        challenge = new byte[BLOCK];
        random.nextBytes(challenge);
        // Returns a copy, so the caller cannot change the challenge that checkProof compares
        // against.
        return challenge.clone();
    }

    /**
     * The reader's side: the challenge it was given.
     */
    public synchronized void setChallenge(byte[] challenge) {
        this.challenge = challenge.clone();
    }

    public synchronized boolean checkProof(byte[] proof) {
        // Gives false rather than failing when no key or challenge is set yet.
        return key != null && challenge != null && MessageDigest.isEqual(encrypt(key, challenge), proof);
    }

    /**
     * Starts the session and returns the proof of the key over the reader's random.
     */
    public synchronized byte[] startSession(byte[] readerRandom) {
        // Needs a key, a challenge and a 16-byte readerRandom: the XOR walks the challenge by
        // index, and ECB without padding takes only whole blocks.
        byte[] mixed = readerRandom.clone();
        for (int i = 0; i < mixed.length; i++) mixed[i] ^= challenge[i];
        sessionKey = encrypt(key, mixed);
        return encrypt(key, readerRandom);
    }

    private synchronized boolean inSession() {
        return sessionKey != null;
    }

    /**
     * The next session key: the session key over the given random.
     */
    public synchronized void rekey(byte[] random) {
        // Needs a session already started; random must be one 16-byte block.
        sessionKey = encrypt(sessionKey, random);
    }

    public synchronized byte[] mac(int sequence, byte command, byte[] data) {
        try {
            // Needs a session key; the sequence goes in as 4 big-endian bytes, which is
            // ByteBuffer's default order.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sessionKey, "HmacSHA256"));
            mac.update(ByteBuffer.allocate(5).putInt(sequence).put(command).array());
            return Arrays.copyOf(mac.doFinal(data), MAC);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The data of a session frame, once its MAC is right.
     */
    public byte[] open(ConnectionContext context, byte[] command) throws ResponseException {
        if (!inSession()) throw error(command, WRONG_STATE);
        // The shortest frame is 10 bytes: the length and command bytes plus the MAC, with empty
        // data.
        if (command.length < 2 + MAC) throw error(command, WRONG_LENGTH);
        byte[] data = Arrays.copyOfRange(command, 2, command.length - MAC);
        // Uses the current sequence without advancing it; seal advances it, so a frame and its
        // answer share one number.
        if (!MessageDigest.isEqual(mac(context.getSequence(), command[1], data), Arrays.copyOfRange(command, command.length - MAC, command.length))) {
            // Drops all keys, so every later frame fails with WRONG_STATE until a new key
            // exchange.
            reset();
            throw error(command, AUTH_FAILED);
        }
        return data;
    }

    /**
     * The OK answer to a session frame, with its MAC.
     */
    public byte[] seal(ConnectionContext context, byte[] command, byte[] data) {
        int sequence = context.getSequence();
        context.setSequence(sequence + 1);
        // The MAC covers the OK status byte and the data; the frame then carries the data followed
        // by the MAC.
        byte[] body = ByteBuffer.allocate(1 + data.length).put(OK).put(data).array();
        // For example, 4 data bytes give a 15-byte answer with length byte 14: command, status, 4
        // data bytes and 8 MAC bytes.
        return frame(command[1], ByteBuffer.allocate(data.length + MAC).put(data).put(mac(sequence, command[1], body)).array(), OK);
    }

    public static byte[] hash(byte[] key) {
        try {
            // The first 16 bytes of the digest make an AES-128 key.
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), BLOCK);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] encrypt(byte[] key, byte[] block) {
        try {
            // Without padding, the block must be a multiple of 16 bytes and the key 16, 24 or 32
            // bytes.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A frame of the command byte, the status byte when one is given, and the data.
     */
    public static byte[] frame(byte command, byte[] data, byte... status) {
        // For example, command 0x20 with 3 data bytes and OK gives 6 bytes: 05 20 00 and then the
        // data.
        return ByteBuffer.allocate(2 + status.length + data.length).put((byte) (1 + status.length + data.length)).put(command)
                .put(status).put(data).array();
    }

    public static byte[] answer(byte[] command, byte[] data) {
        return frame(command[1], data, OK);
    }

    /**
     * The failure of a command: its status is the command byte, its payload the answer.
     */
    public static ResponseException error(byte[] command, byte status) {
        // For example, WRONG_LENGTH for command 0x20 gives the answer 02 20 01.
        return new ResponseException(command[1], status, frame(command[1], new byte[0], status));
    }

    /**
     * The data of a frame, which must be of the given length (any length when it is negative).
     */
    public static byte[] data(byte[] command, int length) throws ResponseException {
        // For example, length 16 needs an 18-byte frame; any other size fails with WRONG_LENGTH.
        if (length >= 0 && command.length != 2 + length) throw error(command, WRONG_LENGTH);
        return Arrays.copyOfRange(command, 2, command.length);
    }

    public static void require(ConnectionContext context, byte[] command, ReadyState... states) throws ResponseException {
        if (!Arrays.asList(states).contains(context.getState())) throw error(command, WRONG_STATE);
    }

    /**
     * The file that reads and writes go to.
     */
    public static FileHandle file(FileAccessor channel, ConnectionContext context, byte[] command) throws ResponseException {
        try {
            // The last session file is the opened sub-file, or the selected file when no sub-file
            // is open.
            return channel.open(context.getSessionFiles().getLast(), false);
        } catch (FileAccessException e) {
            // Any failure to open the file is answered with NOT_FOUND.
            throw error(command, NOT_FOUND);
        }
    }

    /**
     * Reports a reader's read or write of the file that reads and writes go to, with the selected
     * file. The callbacks pair a file's read with a sub-file's write (onFileUpdate) and a file's
     * write with a sub-file's read (onFileTransfer).
     */
    public static void report(PluginCallback listener, ConnectionContext context, boolean read, long offset, long length) {
        FileName file = context.getSessionFiles().getLast();
        boolean selected = file.equals(context.peekFirstSessionFile());
        // For example, a read of the selected file or a write of a sub-file goes to onFileUpdate.
        if (read == selected) {
            listener.onFileUpdate(file, context.peekFirstSessionFile(), selected, context.getType(), context.getUuid(), offset, length);
        } else {
            listener.onFileTransfer(file, context.peekFirstSessionFile(), selected, context.getType(), context.getUuid(), offset, length);
        }
    }
}
