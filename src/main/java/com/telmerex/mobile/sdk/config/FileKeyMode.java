/*
 * Two file key modes, each tagged with a fixed integer held privately.
 */
package com.telmerex.mobile.sdk.config;

public enum FileKeyMode
{
    PLAIN(0),
    ENCRYPTED_MACED_FILE_KEYS(1);

    private int value;

    FileKeyMode(int value)
    {
        this.value = value;
    }
}
