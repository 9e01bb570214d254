/*
 * Keeps two independent 256-byte buffers, one for outgoing and one for incoming data, each with
 * its own logical length and its own lock, so work on one side never blocks the other. Writes
 * place bytes at an offset and reset the length to the end of that write; reads copy a range
 * clamped to that length.
 */
package com.telmerex.mobile.sdk.bluetooth;

import java.util.Arrays;

public class DualBuffer {
    private final Object outLock = new Object();
    private final Object inLock = new Object();
    private final byte[] outBuffer = new byte[256];
    private int outLength = 0;
    private final byte[] inBuffer = new byte[256];
    private int inLength = 0;

    /**
     * Returns false for null data or a write past 256 bytes; otherwise the length becomes where
     * plus data.length even if that is shorter than before, so writing 10 bytes at 0 and then 2
     * bytes at 4 leaves a length of 6.
     */
    public boolean writeOut(int where, byte[] data) {
        synchronized (outLock) {
            if (data == null)
                return false;
            if (where + data.length > outBuffer.length)
                return false;

            try {
                System.arraycopy(data, 0, outBuffer, where, data.length);
                outLength = where + data.length;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public byte[] getOutgoing() {
        synchronized (outLock) {
            return peekOut(0, outLength);
        }
    }

    public byte[] getIncoming() {
        synchronized (inLock) {
            return peekIn(0, inLength);
        }
    }

    public boolean writeIn(int where, byte[] data) {
        synchronized (inLock) {
            if (data == null)
                return false;
            if (where + data.length > inBuffer.length)
                return false;

            try {
                System.arraycopy(data, 0, inBuffer, where, data.length);
                inLength = where + data.length;
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public byte[] peekOut(int where, int length) {
        synchronized (outLock) {
            if (where + length > outBuffer.length)
                return null;
            // The end is clamped to the logical length: with outLength 6, peekOut(2, 10) copies
            // indexes 2 to 5, four bytes.
            int size = (where + length > outLength) ? outLength : (where + length);
            return Arrays.copyOfRange(outBuffer, where, size);
        }
    }

    public byte[] peekIn(int where, int length) {
        synchronized (inLock) {
            if (where + length > inBuffer.length)
                return null;
            int size = (where + length > inLength) ? inLength : (where + length);
            return Arrays.copyOfRange(inBuffer, where, size);
        }
    }

    /**
     * Writes at offset 0, replacing rather than appending to what was there.
     */
    public boolean addIncoming(byte[] data) {
        return writeIn(0, data);
    }

    /**
     * Only the length is reset; the old bytes stay in the array, but getIncoming now returns an
     * empty array.
     */
    public void clearIn() {
        synchronized (inLock) {
            inLength = 0;
        }
    }
}
