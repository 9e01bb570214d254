package com.cynefen.sdk.ble;

/**
 * Thin static wrapper over the native BLE transaction engine; the public-facing names forward
 * one-to-one to the native entry points.
 */
class CynefenBLE {

    static {
        // Both libraries are loaded once, when the class is first used; if either fails to load,
        // the class cannot initialise and no method here is callable.
        System.loadLibrary("CynefenBLE");
        System.loadLibrary("brivoble-lib");
    }

    /**
     * Arguments pass positionally, so changing their order here changes what the native side
     * receives regardless of the declared parameter names.
     */
    static boolean startTransaction(String cynefenBLECredential, String userId) {
        return StartTransaction(cynefenBLECredential, userId);

    }

    static String getNextMessage() {
        return GetNextMessage();
    }

    static void provideResponse(byte[] bytes, String userId, String payload) {
        ProvideResponse(bytes, userId, payload);
    }

    static boolean hasNextMessage() {
        return HasNextMessage();
    }

    static void endTransaction() {
        EndTransaction();
    }

    static String getBleServiceUuids() {
        // The native names use "Uids" and Java callers expect JSON text; the services parse it as
        // a list of strings.
        return GetBleServiceUids();
    }

    static String getAdvertismentServiceUuids() {
        return GetAdvertisementServiceUids();
    }

    private static native boolean StartTransaction(String sdkHandle, String config);
    private static native String GetNextMessage();
    private static native void ProvideResponse(byte[] hexString, String paternId, String method);
    private static native boolean HasNextMessage();
    private static native void EndTransaction();
    private static native String GetBleServiceUids();
    private static native String GetAdvertisementServiceUids();
}
