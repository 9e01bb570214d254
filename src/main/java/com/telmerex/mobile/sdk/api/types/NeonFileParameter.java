package com.telmerex.mobile.sdk.api.types;

/**
 * A named value passed with a request to add a neon file.
 */
public interface NeonFileParameter {

    /**
     * Both are strings; requestAddNeonFile takes a list of them.
     */
    String getKey();

    String getValue();
}
