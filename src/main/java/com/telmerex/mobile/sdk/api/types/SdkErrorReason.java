/*
 * Describes why an operation failed: getReasonType tells which code space getErrorCode belongs to,
 * and SdkError maps the SDK's own numeric codes to constants.
 */
package com.telmerex.mobile.sdk.api.types;

/**
 * Why an operation failed: an SDK error code, a backend status code or an HTTP status code.
 */
public interface SdkErrorReason {

    enum Type {
        OK,
        SDK_ERROR,
        BACKEND_ERROR,
        HTTP_ERROR
    }

    /**
     * The numbers are fixed codes rather than ordinals and leave gaps, for example between 3 and
     * 20 or 21 and 24, so ordinal() or the position in values() cannot stand in for getValue.
     */
    enum SdkError {
        OK(0),
        GENERAL_ERROR(1),
        WRONG_PARAMETER(2),
        NOT_STARTED(3),
        NEON_FILE_IN_WRONG_STATE(20),
        NEON_FILE_NOT_FOUND(21),
        READER_FOUND_REPORT_INVALID(24),
        SDK_NOT_REGISTERED(30),
        RF_INTERFACE_NOT_REGISTERED(31),
        RF_INTERFACE_NOT_ACTIVE(32),
        RF_INTERFACE_NOT_HW_ENABLED(33),
        RF_INTERFACE_OVERLOAD(34),
        LC_MESSAGE_QUEUE_FOR_BACKEND_FULL(40),
        LC_MESSAGE_QUEUE_FULL(41),
        PASSWORD_QUEUE_FULL(42),
        CONNECTION_FAILED_TIMEOUT(50),
        CONNECTION_FAILED_ABORTED_BY_APP(51),
        BACKEND_CONFIGURATION_ERROR(60),
        BACKEND_COMMUNICATION_ERROR(61),
        DEVICE_STORAGE_FULL(70);

        private final int value;

        SdkError(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value gives GENERAL_ERROR.
         */
        public static SdkError fromInt(int value) {
            // Linear search over all constants; fromInt(21) returns NEON_FILE_NOT_FOUND, while
            // fromInt(22), a gap, finds no match and falls through to GENERAL_ERROR.
            for (SdkError error : values()) {
                if (error.value == value) {
                    return error;
                }
            }
            return GENERAL_ERROR;
        }
    }

    Type getReasonType();

    int getErrorCode();

    String getErrorDescription();

    SdkError getSdkErrorCode();
}
