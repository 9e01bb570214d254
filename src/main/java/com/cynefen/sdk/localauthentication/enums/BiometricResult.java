/*
 * Names three authentication methods: face, fingerprint and device credentials.
 */
package com.cynefen.sdk.localauthentication.enums;

public enum BiometricResult {
    FACE_ID,
    FINGERPRINT,
    DEVICE_CREDENTIALS
}
