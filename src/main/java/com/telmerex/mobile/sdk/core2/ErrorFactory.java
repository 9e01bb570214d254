package com.telmerex.mobile.sdk.core2;

import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.file2.WalletData;
import com.telmerex.mobile.sdk.storage.StorageException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

/**
 * Builds core errors from result codes, and holds the byte conversions of the core layer. Numbers
 * are big-endian, text is UTF-8.
 */
public final class ErrorFactory {

    private ErrorFactory() {
    }

    public static OperationResult create(ResultCode code) {
        // The message is the constant's name, for example "WRONG_PARAMETER".
        return create(code, code.name());
    }

    public static OperationResult create(ResultCode code, String message) {
        return new OperationResult(OperationResult.ErrorKind.CORE_ERROR, new ErrorDetail(code.getCode(), message));
    }

    /**
     * The cause's message is appended to the message.
     */
    public static OperationResult create(ResultCode code, String message, Throwable cause) {
        // Example: "Read failed" with a cause whose message is "disk full" gives "Read failed:
        // disk full". A null cause keeps the message unchanged.
        return create(code, cause == null ? message : message + ": " + cause.getLocalizedMessage());
    }

    public static byte[] longToBytes(long value) {
        // Example: 1 gives 00 00 00 00 00 00 00 01.
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * The low 32 bits of the value, as an unsigned 32-bit number.
     */
    public static byte[] uint32ToBytes(long value) {
        // Higher bits are dropped. Example: 4294967295 gives FF FF FF FF, and 4294967296 gives 00
        // 00 00 00.
        return intToBytes((int) value);
    }

    public static byte[] stringToBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * SHA-256 of the data.
     */
    public static byte[] hashBytes(byte[] data) {
        try {
            // Always 32 bytes. Every Java platform must provide SHA-256, so the catch is not
            // expected to be reached.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Upper-case hex, two digits a byte, no separator.
     */
    public static String formatBytes(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // A negative byte prints as its unsigned value; for example, -1 gives FF.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    public static String encodeToString(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * The Base64 form of the text's bytes.
     */
    public static byte[] toBase64(String text) throws ServiceException {
        if (text == null) {
            throw new ServiceException(create(ResultCode.WRONG_PARAMETER, "No value to encode"));
        }
        // Returns the ASCII bytes of the Base64 text, not decoded data. Example: "hi" gives the
        // bytes of "aGk=".
        return Base64.getEncoder().encode(stringToBytes(text));
    }

    public static byte[] toBytes(String text) throws ServiceException {
        if (text == null) {
            throw new ServiceException(create(ResultCode.WRONG_PARAMETER, "No value to convert"));
        }
        return stringToBytes(text);
    }

    /**
     * An X.509 certificate from its PEM text; an empty text is no certificate.
     */
    public static Certificate parseCertificate(String pem) throws StorageException {
        // A null pem throws NullPointerException, not StorageException.
        if (pem.isEmpty()) {
            return null;
        }
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(stringToBytes(pem)));
        } catch (Exception e) {
            // Any parse failure becomes INVALID_STORAGE_DATA, with the cause's message appended.
            throw new StorageException(create(ResultCode.INVALID_STORAGE_DATA, "Invalid certificate", e), e);
        }
    }

    /**
     * The wallet data of the legacy store, a UTF-8 JSON object.
     */
    public static WalletData parseWalletData(byte[] data) throws StorageException {
        try {
            return new WalletData(new JSONObject(new String(data, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new StorageException(create(ResultCode.INVALID_STORAGE_DATA, "Invalid wallet data", e), e);
        }
    }
}
