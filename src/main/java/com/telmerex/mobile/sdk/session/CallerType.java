/*
 * Lists the caller kinds; the command handler accepts only LC as a caller.
 */
package com.telmerex.mobile.sdk.session;

public enum CallerType {
    LC,
    SDK
}
