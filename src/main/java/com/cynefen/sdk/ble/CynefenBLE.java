/*
 * Thin static bridge to native code: each package-level method forwards its arguments unchanged to
 * a private native function and returns that function's result. The class is package-private, so
 * only code in this package can call it.
 */
package com.cynefen.sdk.ble;

class CynefenBLE {

    static {
        // Runs once when the class is first initialized; if either library cannot be found,
        // loading throws UnsatisfiedLinkError and no method here can be used.
        System.loadLibrary("CynefenBLE");
        System.loadLibrary("brivoble-lib");
    }

    static boolean startTransaction(String serviceUuid, String credentialJson) {
        return StartTransaction(serviceUuid, credentialJson);

    }

    static String getNextMessage() {
        return GetNextMessage();
    }

    static void provideResponse(byte[] bytes, String serviceUuid, String characteristicUuid) {
        ProvideResponse(bytes, serviceUuid, characteristicUuid);
    }

    static boolean hasNextMessage() {
        return HasNextMessage();
    }

    static void endTransaction() {
        EndTransaction();
    }

    static String getBleServiceUuids() {
        return GetBleServiceUids();
    }

    static String getAdvertismentServiceUuids() {
        return GetAdvertisementServiceUids();
    }

    private static native boolean StartTransaction(String serviceUuid, String credentialJson);
    private static native String GetNextMessage();
    private static native void ProvideResponse(byte[] bytes, String serviceUuid, String characteristicUuid);
    private static native boolean HasNextMessage();
    private static native void EndTransaction();
    private static native String GetBleServiceUids();
    private static native String GetAdvertisementServiceUids();
}
