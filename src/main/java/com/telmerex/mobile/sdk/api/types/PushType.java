package com.telmerex.mobile.sdk.api.types;

/**
 * The push type.
 */
public enum PushType {
    /**
     * The device is using Google Cloud Messaging.
     */
    GCM(1),

    /**
     * The device is using Firebase Cloud Messaging.
     */
    FCM(2);

    /**
     * Numeric code for this push type, fixed per constant when the enum is built. Values are 1 for
     * GCM and 2 for FCM, and none is 0.
     */
    private int mValue;

    PushType(int mValue) {
        this.mValue = mValue;
    }

    /**
     * Get the type of push medium as an int.
     *
     * @return The type of push medium as an int.
     */
    public int getValue() {
        return mValue;
    }
}
