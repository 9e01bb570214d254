package com.telmerex.mobile.sdk.file2;

/**
 * Plugin that handles a file.
 */
public enum PluginType {
    PL1,
    unknown
}
