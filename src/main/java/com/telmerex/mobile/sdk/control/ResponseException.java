/*
 * Checked exception carrying a status byte, a code byte and a payload. Status defaults to 0xff and
 * payload to an empty array unless the three-argument constructor sets them.
 */
package com.telmerex.mobile.sdk.control;

public class ResponseException extends Exception {

    private byte status = (byte)0xff;
    private byte code;
    private byte[] payload;

    public ResponseException(byte code) {
        this.code = code;
        this.payload = new byte[0];
    }

    public byte getStatus() {
        return status;
    }

    public byte[] getPayload() {
        // Returns a copy, so callers cannot change the stored bytes.
        return this.payload.clone();
    }

    public byte getCode() {
        return code;
    }

    public ResponseException(byte _status, byte _code, byte[] _payload) {
        status = _status;
        code = _code;
        // The array is copied, so later changes to the caller's array do not reach the exception.
        payload = _payload.clone();
    }

    public ResponseException(byte code, Throwable cause) {
        super(cause);
        this.code = code;
        this.payload = new byte[0];
    }
}
