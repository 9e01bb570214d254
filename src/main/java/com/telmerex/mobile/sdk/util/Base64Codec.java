package com.telmerex.mobile.sdk.util;

import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.config.PluginErrorCode;

import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * Base64 text form of binary data, and the plugin's errors.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    public static String encode(byte[] data) {
        // The standard Base64 alphabet with padding and no line breaks.
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * @throws Base64Exception when the text is not Base64
     */
    public static byte[] decode(String text) {
        try {
            // The basic decoder rejects the URL-safe characters and line breaks. Catching
            // NullPointerException makes a null text a Base64Exception too.
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new Base64Exception("Not Base64: " + text, e);
        }
    }

    /**
     * The value big-endian in 8 bytes.
     */
    public static byte[] toBytes(long value) {
        // For example, 1 gives 00 00 00 00 00 00 00 01.
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static OperationResult createError(PluginErrorCode code, String message) {
        return new OperationResult(OperationResult.ErrorKind.PLUGIN_ERROR, new ErrorDetail(code.getCode(), message));
    }

    public static OperationResult createError(PluginErrorCode code) {
        return createError(code, "");
    }

    /**
     * The message, or the cause's text when there is none.
     */
    public static OperationResult createErrorWithCause(PluginErrorCode code, String message, Throwable cause) {
        // When both are null, the message becomes the text "null".
        return createError(code, message != null ? message : String.valueOf(cause));
    }
}
