/*
 * Plugin error codes with sparse integer values grouped in tens, converted to a raw integer by
 * getCode and back by fromCode.
 */
package com.telmerex.mobile.sdk.config;

public enum PluginErrorCode {
    OK(0),
    GENERAL_ERROR(1),
    ACTIVATE_INTERFACE_ERROR(10),
    DEACTIVATE_INTERFACE_ERROR(11),
    INTERFACE_OVERLOAD(12),
    CONNECTION_FAILED_TIMEOUT(20),
    CONNECTION_FAILED_ABORTED_BY_APP(21),
    FILE_NOT_FOUND(30),
    LC_MESSAGE_QUEUE_FULL(40),
    LC_SERVICE0_QUEUE_FULL(50);

    private int code;

    PluginErrorCode(int code) {
        this.code = code;
    }


    public int getCode() {
        return code;
    }

    /**
     * Maps a raw integer back to its constant. Any value without a case, such as 13 or a negative
     * number, falls through to GENERAL_ERROR, so an unknown code and a real 1 give the same
     * result.
     */
    public static PluginErrorCode fromCode(int code) {
        switch (code) {
            case 0:
                return OK;
            case 1:
                return GENERAL_ERROR;
            case 10:
                return ACTIVATE_INTERFACE_ERROR;
            case 11:
                return DEACTIVATE_INTERFACE_ERROR;
            case 12:
                return INTERFACE_OVERLOAD;
            case 20:
                return CONNECTION_FAILED_TIMEOUT;
            case 21:
                return CONNECTION_FAILED_ABORTED_BY_APP;
            case 30:
                return FILE_NOT_FOUND;
            case 40:
                return LC_MESSAGE_QUEUE_FULL;
            case 50:
                return LC_SERVICE0_QUEUE_FULL;
        }
        return GENERAL_ERROR;
    }
}
