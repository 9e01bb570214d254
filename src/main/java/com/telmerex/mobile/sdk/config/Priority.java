/*
 * Four priority levels, with HIGH at 0 and ULTRALOW at 3.
 */
package com.telmerex.mobile.sdk.config;

public enum Priority {
    HIGH(0), MEDIUM(1), LOW(2), ULTRALOW(3);

    private int value;

    Priority(int value) {
        this.value = value;
    }

}
