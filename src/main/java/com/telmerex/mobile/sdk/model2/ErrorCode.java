/*
 * Maps each error constant to a fixed integer code and back, with getCode going one way and
 * fromCode the other.
 */
package com.telmerex.mobile.sdk.model2;

/**
 * Error codes with their numeric values.
 */
public enum ErrorCode {

    OK(0),
    GENERAL_ERROR(1),
    INVALID_BACKEND_PARAMETERS(10),
    UNKNOWN_OPERATION(20),
    INVALID_RESPONSE(21),
    HTTP_NETWORK_PROBLEM(30),
    HTTP_TIMEOUT(31),
    HTTP_SSL_PROBLEM(32),
    HTTP_SSL_PINNING(33);

    private int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Looks up the constant by its integer; any code without a case, such as 2 or -1, falls back
     * to GENERAL_ERROR instead of failing, so fromCode(getCode()) round-trips for every constant
     * but an unknown code comes back the same as code 1.
     */
    public static ErrorCode fromCode(int code) {
        switch (code) {
            case 0:
                return OK;
            case 1:
                return GENERAL_ERROR;
            case 10:
                return INVALID_BACKEND_PARAMETERS;
            case 20:
                return UNKNOWN_OPERATION;
            case 21:
                return INVALID_RESPONSE;
            case 30:
                return HTTP_NETWORK_PROBLEM;
            case 31:
                return HTTP_TIMEOUT;
            case 32:
                return HTTP_SSL_PROBLEM;
            case 33:
                return HTTP_SSL_PINNING;
            default:
                return GENERAL_ERROR;
        }
    }
}
