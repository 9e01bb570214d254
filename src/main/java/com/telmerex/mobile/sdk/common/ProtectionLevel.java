package com.telmerex.mobile.sdk.common;

/**
 * How the SDK's keys are protected; the value is the security category sent to the backend.
 */
public enum ProtectionLevel {
    UNKNOWN(0),
    NONE(1),
    NO_PROTECTION(2),
    SW_PROTECTION(3),
    OS_PROTECTION(4),
    HW_PROTECTION(5);

    private final int value;

    ProtectionLevel(int value) {
        this.value = value;
    }

    /**
     * This number is what goes to the backend, so renaming a constant leaves what is sent
     * unchanged.
     */
    public int getValue() {
        return value;
    }
}
