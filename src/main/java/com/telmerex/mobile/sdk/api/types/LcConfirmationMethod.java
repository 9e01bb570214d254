package com.telmerex.mobile.sdk.api.types;

/**
 * How the backend confirms a registration to the user.
 */
public enum LcConfirmationMethod {
    /**
     * Passed with the email or phone number to initiateRegistrationWithBackend.
     */
    NONE,
    EMAIL,
    SMS
}
