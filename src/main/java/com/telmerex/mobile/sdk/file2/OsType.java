package com.telmerex.mobile.sdk.file2;

/**
 * Operating system of the device.
 */
public enum OsType {
    /**
     * DeviceInfo.isValid counts UNKNOWN as a set OS type.
     */
    UNKNOWN,
    ANDROID,
    IOS
}
