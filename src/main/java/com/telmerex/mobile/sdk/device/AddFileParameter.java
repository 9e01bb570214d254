package com.telmerex.mobile.sdk.device;

/**
 * A named parameter of a request to add a file.
 */
public class AddFileParameter {

    /**
     * Both are kept exactly as given, and either may be null.
     */
    private final String key;
    private final String value;

    public AddFileParameter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
