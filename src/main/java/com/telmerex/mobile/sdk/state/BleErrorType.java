package com.telmerex.mobile.sdk.state;

/**
 * Why a connection to a reader failed.
 */
public enum BleErrorType {
    GeneralError,
    Timeout,
    AbortByApp
}
