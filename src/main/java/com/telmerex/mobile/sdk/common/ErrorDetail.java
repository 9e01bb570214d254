package com.telmerex.mobile.sdk.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Code and message of an error; also the backend's status object {"code": ..., "message": ...}.
 */
public class ErrorDetail {

    private final int code;
    private final String message;

    public ErrorDetail(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Reads a backend status object; the code is required, the message optional.
     */
    public ErrorDetail(JSONObject status) throws JSONException {
        // A missing or non-numeric code throws JSONException; a missing message becomes the empty
        // string.
        this(status.getInt("code"), status.optString("message", ""));
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The reverse of the JSON constructor: it writes the same two keys, code and message.
     */
    public static JSONObject toStatus(ErrorDetail detail) throws JSONException {
        JSONObject status = new JSONObject();
        status.put("code", detail.getCode());
        status.put("message", detail.getMessage());
        return status;
    }

    @Override
    public String toString() {
        // Example: code 404 with message "Not found" prints as "404: Not found".
        return code + ": " + message;
    }
}
