package com.telmerex.mobile.sdk.hce;

import android.content.Context;

import com.telmerex.mobile.sdk.blelib.BleLibCallback;
import com.telmerex.mobile.sdk.blelib.BleLibSource;
import com.telmerex.mobile.sdk.types.IdMode;

import java.util.UUID;

/**
 * Host card emulation. Once started it is the interface that HceService serves; while it is
 * activated for an id (and not suspended), each reader that selects the application has a session
 * of its own, its APDUs reach the listener as that session's data and the answer sent for each
 * goes back as the service's answer. Only one id holds it at a time.
 */
public class HceInterface {
    private static final byte[] ANSWER_OK = {(byte) 0x90, 0x00};
    static final byte[] ANSWER_NOT_READY = {0x6A, (byte) 0x82};
    /**
     * The started instance; HceService hands APDUs only to it.
     */
    private static HceInterface current;

    private BleLibCallback listener;
    private byte[] answer;
    private boolean active;
    private boolean suspended;
    private long id;
    private IdMode mode = IdMode.MobileAppIdMode;
    private UUID session = UUID.randomUUID();

    public HceInterface(Context context) {
    }

    public synchronized void setListener(BleLibCallback listener) {
        this.listener = listener;
    }

    /**
     * Locks on the class, the same lock the static synchronized current() takes.
     */
    public void start() {
        synchronized (HceInterface.class) {
            current = this;
        }
    }

    static synchronized HceInterface current() {
        return current;
    }

    /**
     * Ends the card emulation.
     */
    public synchronized void release() {
        active = false;
        suspended = false;
    }

    public synchronized boolean activate(long id, IdMode mode) throws HceException {
        // Only the started instance can be activated.
        if (current() != this) throw new HceException("HCE is not started");
        this.id = id;
        this.mode = mode;
        active = true;
        suspended = false;
        return true;
    }

    public synchronized boolean stop(long id, IdMode mode) throws HceException {
        // Only the id that holds card emulation can stop it.
        if (!active || this.id != id) return false;
        release();
        return true;
    }

    public synchronized boolean suspend(long id, IdMode mode) throws HceException {
        // Suspends whichever id holds it; the id given is not compared.
        if (!active) return false;
        suspended = true;
        return true;
    }

    public synchronized boolean isReady() {
        return active;
    }

    /**
     * Whether the id may use card emulation: it is free or held by this id.
     */
    public synchronized boolean checkAccess(long id, IdMode mode) throws HceException {
        return !active || this.id == id;
    }

    public synchronized void send(long id, IdMode mode, byte[] data) {
        // receive() returns this value once the listener returns, so the answer must be sent while
        // onDataReceived runs; otherwise null is returned.
        answer = data;
    }

    /**
     * An APDU from a reader: a SELECT starts a session and is answered here; any other is handed
     * to the listener, whose answer is sent.
     */
    byte[] receive(byte[] apdu) {
        long sourceId;
        IdMode sourceMode;
        UUID reader;
        synchronized (this) {
            // Answers 6A 82 while inactive, suspended or without a listener.
            if (!active || suspended || listener == null) return ANSWER_NOT_READY;
            // Cleared for each APDU, so an answer left from an earlier one is not sent again.
            answer = null;
            // A SELECT by name (CLA 00, INS A4, P1 04) gets a new reader session id and is
            // answered 90 00 here, without the listener.
            if (apdu.length >= 4 && apdu[0] == 0x00 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04) {
                session = UUID.randomUUID();
                return ANSWER_OK;
            }
            sourceId = id;
            sourceMode = mode;
            reader = session;
        }
        // Until the listener has a session open for this reader, APDUs are answered as not ready.
        if (!listener.isSessionOpen(BleLibSource.LibSourceHce, sourceId, sourceMode, reader)) return ANSWER_NOT_READY;
        listener.onDataReceived(BleLibSource.LibSourceHce, sourceId, sourceMode, apdu, reader);
        synchronized (this) {
            return answer;
        }
    }

    /**
     * The reader has gone: its session ends.
     */
    void lost() {
        BleLibCallback target;
        UUID reader;
        synchronized (this) {
            target = listener;
            // Reports the current session id; the next SELECT makes a new one.
            reader = session;
        }
        if (target != null) target.onReaderLost(BleLibSource.LibSourceHce, reader);
    }
}
