/*
 * Stand-in for the two native libraries that com.cynefen.sdk.ble.CynefenBLE loads (the BLE
 * transaction engine, which cannot be had): a Robolectric shadow of CynefenBLE, registered in
 * robolectric.properties with that package instrumented, that takes the native methods' place.
 * It serves the advertised service ids of BleConstants and one GATT service whose characteristic
 * takes writes and answers by notification. A transaction runs from the credential JSON it is
 * given: to a Bluetooth reader it sends the credential; for a control lock it first asks for
 * external credentials (the server's command, for an unlock or a configuration) and sends that
 * command. The reader's answer, given through provideResponse, ends it: status
 * BleConstants.OK_STATUS_RESPONSE first gives SUCCESS (SUCCESS_WITH_RESPONSE for a control lock,
 * with the answer as responsePayload), anything else FAILED.
 */
package com.cynefen.ble;

import com.cynefen.sdk.ble.BleConstants;
import com.cynefen.sdk.ble.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;

@Implements(className = "com.cynefen.sdk.ble.CynefenBLE", isInAndroidSdk = false)
public class CynefenBLEEngine {
    public static final String GATT_SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String CHARACTERISTIC_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";

    private static final Gson gson = new Gson();
    private static final Deque<String> messages = new ArrayDeque<>();
    private static boolean controlLock;
    private static boolean awaitingCommand;

    @Implementation
    protected static void __staticInitializer__() {
        // The native libraries are not loaded.
    }

    @Implementation
    protected static synchronized boolean StartTransaction(String serviceUuid, String credentialJson) {
        reset();
        JsonObject credential = gson.fromJson(credentialJson, JsonObject.class);
        if (BleConstants.WAVELYNX_BLE_CREDENTIAL_SERVICE_UUID.equalsIgnoreCase(serviceUuid) && credential.has("bleCredential")) {
            write(credential.get("bleCredential").getAsString().getBytes(StandardCharsets.UTF_8));
            return true;
        }
        if (BleConstants.ALLEGION_BLE_CREDENTIAL_SERVICE_UUID.equalsIgnoreCase(serviceUuid)) {
            controlLock = true;
            awaitingCommand = true;
            JsonObject request = new JsonObject();
            request.addProperty("requestPayload", Base64.getEncoder().encodeToString(credentialJson.getBytes(StandardCharsets.UTF_8)));
            queue("REQUEST_EXTERNAL_CREDENTIALS", request.toString(), null, null);
            return true;
        }
        return false;
    }

    @Implementation
    protected static synchronized void ProvideResponse(byte[] bytes, String serviceUuid, String characteristicUuid) {
        if (awaitingCommand) {
            awaitingCommand = false;
            JsonObject answer = gson.fromJson(new String(bytes, StandardCharsets.UTF_8), JsonObject.class);
            JsonElement command = answer == null ? null : answer.get("commandPayload");
            if (command == null || command.isJsonNull()) {
                queue("FAILED", null, "No command for the control lock", null);
            } else {
                write(Base64.getDecoder().decode(command.getAsString()));
            }
        } else if (bytes.length > 0 && bytes[0] == BleConstants.OK_STATUS_RESPONSE) {
            if (controlLock) {
                JsonObject status = new JsonObject();
                status.addProperty("responsePayload", StringUtils.byteArrayToHexString(bytes));
                queue("SUCCESS_WITH_RESPONSE", status.toString(), null, null);
            } else {
                queue("SUCCESS", null, null, null);
            }
        } else {
            queue("FAILED", null, "Access denied by the reader", null);
        }
    }

    @Implementation
    protected static synchronized String GetNextMessage() {
        return messages.poll();
    }

    @Implementation
    protected static synchronized boolean HasNextMessage() {
        return !messages.isEmpty();
    }

    @Implementation
    protected static void EndTransaction() {
        reset();
    }

    @Implementation
    protected static String GetBleServiceUids() {
        JsonObject characteristics = new JsonObject();
        characteristics.addProperty(CHARACTERISTIC_UUID, "LISTEN");
        JsonObject services = new JsonObject();
        services.add(GATT_SERVICE_UUID, characteristics);
        return services.toString();
    }

    @Implementation
    protected static String GetAdvertisementServiceUids() {
        JsonArray uuids = new JsonArray();
        uuids.add(BleConstants.WAVELYNX_BLE_CREDENTIAL_SERVICE_UUID);
        uuids.add(BleConstants.ALLEGION_BLE_CREDENTIAL_SERVICE_UUID);
        return uuids.toString();
    }

    @Resetter
    public static synchronized void reset() {
        messages.clear();
        controlLock = false;
        awaitingCommand = false;
    }

    private static void write(byte[] bytes) {
        queue("WRITE", null, null, bytes);
    }

    private static void queue(String operationType, String requestData, String errorMessage, byte[] bytes) {
        JsonObject data = new JsonObject();
        data.addProperty("operationType", operationType);
        data.addProperty("serviceUuid", GATT_SERVICE_UUID);
        data.addProperty("characteristicUuid", CHARACTERISTIC_UUID);
        data.addProperty("requestData", requestData);
        data.addProperty("errorMessage", errorMessage);
        JsonObject message = new JsonObject();
        message.add("bleManagerData", data);
        message.add("transmitBytes", gson.toJsonTree(bytes == null ? new byte[0] : bytes));
        message.addProperty("length", bytes == null ? 0 : bytes.length);
        messages.add(message.toString());
    }
}
