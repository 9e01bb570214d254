package com.telmerex.mobile.sdk.session;

/**
 * Result codes reported to the caller; 0 to 4 are general failures, 100 and up are file-level
 * failures.
 */
public enum ResultCode {
    SUCCESS(0),
    GENERAL_ERROR(1),
    UNKNOWN_OPERATION(2),
    WRONG_API_VERSION(3), /* stack or used plug-in operation has the wrong version (operation expects APIVersion of 3) */
    INVALID_PARAMETER(4), /* one or more parameters are wrong or missing */
    FILE_NOT_FOUND(100),
    FILE_LOCKED_FOR_WRITING(101), /* file is locked for writing */
    FILE_SAVE_ERROR(102),
    FILE_WRONG_PRECONDITION(103),
    INVALID_MAIN_OR_SUBFILE_USAGE(104); /* using a subfile where a main file is expected, and vice-versa */

    private int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
