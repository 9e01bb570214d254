/*
 * Runs one BLE unlock attempt for a list of credentials and reports its progress and outcome
 * through IOnCommunicateWithAccessPointListener. The constructor validates the credentials and
 * builds a central manager. Its discovery callback records the strongest RSSI per matching reader,
 * picks the closest one, and starts a CynefenBLE transaction and a connection. After service
 * discovery, getNextMessage pulls STLV messages from CynefenBLE and turns each into a GATT read or
 * write, an external-credential request, a delayed notify, or a final result. GATT callbacks feed
 * responses back and call getNextMessage again, so nextMessage and the characteristic list are
 * shared across callbacks. Final outcomes go through setResult or setResultWithExternalError,
 * which set isResultProcessed and tear down the transaction, connection and scan.
 */
package com.cynefen.sdk.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.cynefen.sdk.CynefenErrors;
import com.cynefen.sdk.CynefenLog;
import com.cynefen.sdk.CynefenSDK;
import com.cynefen.sdk.ble.core.BluetoothCentralManager;
import com.cynefen.sdk.ble.core.BluetoothCentralManagerCallback;
import com.cynefen.sdk.ble.core.BluetoothPeripheral;
import com.cynefen.sdk.ble.core.BluetoothPeripheralCallback;
import com.cynefen.sdk.ble.core.ConnectionPriority;
import com.cynefen.sdk.ble.core.GattStatus;
import com.cynefen.sdk.ble.core.HciStatus;
import com.cynefen.sdk.ble.core.WriteType;
import com.cynefen.sdk.ble.enums.CharacteristicType;
import com.cynefen.sdk.ble.enums.OperationType;
import com.cynefen.sdk.ble.models.AllegionCredentials;
import com.cynefen.sdk.ble.models.CynefenBLECredential;
import com.cynefen.sdk.ble.models.ReaderData;
import com.cynefen.sdk.ble.models.Stlv;
import com.cynefen.sdk.ble.models.WavelynxCredentials;
import com.cynefen.sdk.ble.utils.ByteUtils;
import com.cynefen.sdk.ble.utils.LocationUtils;
import com.cynefen.sdk.ble.utils.StringUtils;
import com.cynefen.sdk.enums.AccessPointCommunicationState;
import com.cynefen.sdk.enums.UnlockResult;
import com.cynefen.sdk.interfaces.IOnCommunicateWithAccessPointListener;
import com.cynefen.sdk.interfaces.IOnExternalCredentialsProcessedListener;
import com.cynefen.sdk.interfaces.IOnExternalCredentialsReceivedListener;
import com.cynefen.sdk.interfaces.IOnRequestExternalCredentials;
import com.cynefen.sdk.model.AccessPointPath;
import com.cynefen.sdk.model.CynefenControlLockConfigRequestBody;
import com.cynefen.sdk.model.CynefenError;
import com.cynefen.sdk.model.CynefenResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.jetbrains.annotations.NotNull;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import static com.cynefen.sdk.ble.core.BluetoothBytesParser.bytes2String;
import static com.cynefen.sdk.ble.utils.StringUtils.byteArrayToHexString;
import static com.cynefen.sdk.ble.utils.StringUtils.hexStringToByteArray;

/**
 * Drives one BLE unlock attempt. It scans for readers that match the given credentials, connects
 * to the closest one, and then relays messages between CynefenBLE and the peripheral until a final
 * result is reported to the listener.
 */
public class CynefenBLEServiceBase {

    /**
     * The credentials to try; the constructor checks each one, and discovery matches their reader
     * UUIDs against advertised device identifiers.
     */
    protected List<CynefenBLECredential> cynefenBLECredentials;
    protected Context context;
    /**
     * Set when a final result is reported and on cancellation; the timeout timer thread and
     * setTimedOut read it, which is why it is volatile.
     */
    protected volatile boolean isResultProcessed = false;
    protected IOnCommunicateWithAccessPointListener communicateWithAccessPointListener;
    protected IOnRequestExternalCredentials onRequestExternalCredentials;
    /**
     * Strongest RSSI seen so far for each matching peripheral. An entry is only replaced when a
     * stronger reading arrives, so getClosestDeviceEntry compares the best reading per reader.
     */
    protected HashMap<BluetoothPeripheral, Integer> deviceWithRssiValueDictionary;
    /**
     * The device identifier last decoded for each matching peripheral; after the closest
     * peripheral is chosen, it is used to find that peripheral's readers again.
     */
    protected HashMap<BluetoothPeripheral, String> deviceWithReaderUuidDictionary;
    /**
     * When true, a retry rewrites the external-credential request and received configs are kept in
     * encryptedConfig. A failure with response then retries the connection instead of handing the
     * response to onRequestExternalCredentials.
     */
    protected boolean isConfigModeOn = false;
    /**
     * Becomes true about half a second after addTimeout starts. With more than one credential, no
     * reader is chosen before then, so RSSI values from several readers can be collected first.
     */
    protected volatile boolean waitedLongEnough = false;
    protected BluetoothCentralManager bleConnectionManager;
    protected BluetoothCentralManagerCallback bluetoothCentralCallback;
    protected AccessPointPath accessPointPath = new AccessPointPath();
    /**
     * Set by the first retryAllegionConnection call and cleared by the second, so one reconnect is
     * tried before the error is reported. It also makes handleRequestExternalCredentialsEvent ask
     * for a temp key reset.
     */
    protected boolean retried = false;
    /**
     * Config last received from onRequestExternalCredentials while config mode is on;
     * provideResponseForExternalCredentials passes it back, and it stays null when config mode is
     * off.
     */
    private String encryptedConfig;
    /**
     * Runs delayed NOTIFY_ME responses on the main thread. Receiving external credentials, or a
     * failure to receive them, removes every pending callback on it.
     */
    protected Handler notifyMeHandler = new Handler(Looper.getMainLooper());
    protected static final int DEFAULT_TIMEOUT_IN_SECONDS = 30;
    /**
     * Service UUIDs a discovered peripheral must advertise to be considered;
     * onDiscoveredPeripheral compares them ignoring case.
     */
    protected ArrayList<String> advServiceUuids = new ArrayList<>();
    /**
     * Parsed lazily from CynefenBLE's advertisement service UUID JSON on the first discovery
     * callback.
     */
    protected ArrayList<String> serviceUuids;
    /**
     * Service UUID to characteristic UUID to type, parsed in onServicesDiscovered;
     * isCharacteristicListen reads it, so it must be loaded before any write or update callback.
     */
    protected HashMap<String, HashMap<String, CharacteristicType>> bleServiceUuids;
    /**
     * GATT characteristics present both on the connected peripheral and in bleServiceUuids;
     * getNextMessage looks up every read and write target here.
     */
    protected List<BluetoothGattCharacteristic> bleCharacteristics;

    protected List<BluetoothGattCharacteristic> getBleCharacteristics() {
        return bleCharacteristics;
    }

    private void setBleCharacteristics(List<BluetoothGattCharacteristic> bleCharacteristics) {
        this.bleCharacteristics = bleCharacteristics;
    }

    /**
     * The message currently being executed. onCharacteristicWrite uses it to decide whether to
     * wait for a notification. The NOTIFY_ME lambda reads this field when it runs, not when it is
     * posted.
     */
    private Stlv nextMessage;

    /**
     * Handles GATT events for the connected peripheral. Each successful step either waits for a
     * notification or asks CynefenBLE for the next message, so messages are executed one after
     * another.
     */
    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {

        // Called when a remote peripheral has successfully connected and service discovery completed
        @Override
        public void onServicesDiscovered(@NotNull BluetoothPeripheral peripheral) {
            CynefenLog.i("discovered services");

            // Holds only characteristics that exist on the peripheral and are also listed in
            // bleServiceUuids.
            List<BluetoothGattCharacteristic> bluetoothGattCharacteristicList = new ArrayList<>();

            // Request a higher connection priority to get faster throughput
            peripheral.requestConnectionPriority(ConnectionPriority.HIGH);

            // Loaded lazily from CynefenBLE JSON. It maps service UUID to characteristic UUID to
            // type. isCharacteristicListen depends on it, so this must run before any write or
            // update callback.
            if (bleServiceUuids == null) {
                bleServiceUuids = new Gson().fromJson(CynefenBLE.getBleServiceUuids(), new TypeToken<HashMap<String, HashMap<String, CharacteristicType>>>() {
                }.getType());
            }

            // A mapped service the peripheral lacks, or one mapped to null, is skipped. For
            // example, with two mapped services and only one on the peripheral, only that
            // service's characteristics are collected.
            for (String service : bleServiceUuids.keySet()){
                BluetoothGattService gattService = peripheral.getService(UUID.fromString(service));
                if (gattService == null) {
                    CynefenLog.i("BluetoothGattService is null! for " + service);
                    continue;
                }

                HashMap<String, CharacteristicType> characteristics = bleServiceUuids.get(service);
                if (characteristics == null) {
                    continue;
                }

                for (String characteristic : characteristics.keySet()) {
                    BluetoothGattCharacteristic  bluetoothGattCharacteristic = gattService.getCharacteristic(UUID.fromString(characteristic));
                    if (bluetoothGattCharacteristic != null) {
                        bluetoothGattCharacteristicList.add(bluetoothGattCharacteristic);
                        // LISTEN characteristics get notifications enabled, so their responses
                        // arrive through onCharacteristicUpdate.
                        if (isCharacteristicListen(service, characteristic)) {
                            peripheral.setNotify(bluetoothGattCharacteristic,true);
                        }
                    }
                }
            }

            // Tells the listener the link is ready, before the first message is sent.
            communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.COMMUNICATING, accessPointPath, null, null));
            // The list must be stored before getNextMessage runs, because every read or write
            // target is looked up in it.
            setBleCharacteristics(bluetoothGattCharacteristicList);

            // Starts the message loop; from here on, the GATT callbacks drive each next step.
            getNextMessage();
        }

        @Override
        public void onNotificationStateUpdate(@NotNull BluetoothPeripheral peripheral, @NotNull BluetoothGattCharacteristic characteristic, @NotNull GattStatus status) {
            // Only logs; a failed notification change does not end the attempt here.
            if (status == GattStatus.SUCCESS) {
                if (peripheral.isNotifying(characteristic)){
                    CynefenLog.i("SUCCESS: Notify set to 'on' for %s", characteristic.getUuid());
                } else {
                    CynefenLog.i("SUCCESS: Notify set to 'off' for %s", characteristic.getUuid());
                }
            } else {
                CynefenLog.e("ERROR: Changing notification state failed for %s", characteristic.getUuid());
            }
        }

        @Override
        public void onCharacteristicWrite(@NotNull BluetoothPeripheral peripheral, @NotNull byte[] value, @NotNull BluetoothGattCharacteristic characteristic, @NotNull GattStatus status) {
            if (status == GattStatus.SUCCESS) {
                CynefenLog.i("SUCCESS: Writing <%s> to <%s>", bytes2String(value), characteristic.getUuid().toString());
                // A write to a LISTEN characteristic gets its answer as a notification, so this
                // callback does not advance the loop for it; any other successful write moves
                // straight on to the next message.
                if (!isCharacteristicListen(nextMessage.getBleManagerData().getServiceUuid(), nextMessage.getBleManagerData().getCharacteristicUuid())) {
                    getNextMessage();
                }
            } else {
                // A failed write is only logged, and no next message is requested from this path.
                CynefenLog.i("ERROR: Failed writing <%s> to <%s>", bytes2String(value), characteristic.getUuid().toString());
            }
        }

        @Override
        public void onCharacteristicUpdate(@NotNull BluetoothPeripheral peripheral, @NotNull byte[] value, @NotNull BluetoothGattCharacteristic characteristic, @NotNull GattStatus status) {
            // Check if it was a success
            if(status != GattStatus.SUCCESS) return;

            // Characteristic value updated
            UUID characteristicUUID = characteristic.getUuid();

            // Logs the characteristic's own service UUID, characteristic UUID and value.
            CynefenLog.i("onCharacteristicUpdate" + characteristic.getService().getUuid().toString() + " " + characteristicUUID.toString() + " " + bytes2String(value));
            // Every successful update or notification is passed to CynefenBLE, which decides what
            // the next queued message will be.
            CynefenBLE.provideResponse(value, characteristic.getService().getUuid().toString(), characteristicUUID.toString());

            // This lookup pairs the service UUID stored on the peripheral during discovery with
            // the updated characteristic. Unless that pair is mapped as LISTEN, the loop advances
            // here.
            if (!isCharacteristicListen(peripheral.getServiceUuid(), characteristic.getUuid().toString())) {
                getNextMessage();
            }
        }
    };


    /**
     * Checks every credential before building anything. The first invalid one reports FAILED and
     * returns, which leaves bleConnectionManager null, so arePermissionsGranted later reports that
     * the manager failed to initialize.
     */
    public CynefenBLEServiceBase(List<CynefenBLECredential> cynefenBLECredentials, IOnCommunicateWithAccessPointListener onCommunicateWithAccessPointListener, IOnRequestExternalCredentials onRequestExternalCredentials) {
        this.context = CynefenSDK.getInstance().getContext();
        this.cynefenBLECredentials = cynefenBLECredentials;

        this.communicateWithAccessPointListener = onCommunicateWithAccessPointListener;
        this.onRequestExternalCredentials = onRequestExternalCredentials;

        // Example: with two credentials where the second has an empty user id, the missing-user-id
        // error is reported and no central callback or manager is created.
        for (CynefenBLECredential credential : cynefenBLECredentials) {
            if (credential == null) {
                communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, new AccessPointPath(), CynefenBLEErrors.getBleConnectionMissingCynefenBleCredential(), null));
                return;
            }

            if (credential.getUserId() == null || credential.getUserId().isEmpty()) {
                isResultProcessed = true;
                communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, new AccessPointPath(), CynefenBLEErrors.getBleConnectionMissingUserId(), null));
                return;
            }

            // Rejects an access point list that is null, empty, or holds a null or empty-string
            // entry.
            if (credential.getAccessPoints() == null || credential.getAccessPoints().isEmpty() || credential.getAccessPoints().contains(null) || credential.getAccessPoints().contains("")) {
                isResultProcessed = true;
                communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, new AccessPointPath(), CynefenBLEErrors.getBleConnectionMissingAccessPoint(), null));
                return;
            }

            // A null or empty BLE credential fails with the missing-credentials error.
            if (credential.getBleCredential() == null || credential.getBleCredential().isEmpty()) {
                isResultProcessed = true;
                communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, new AccessPointPath(), CynefenBLEErrors.getBleConnectionMissingBleCredentials(), null));
                return;
            }
        }

        // Built only after all credentials pass validation.
        bluetoothCentralCallback = new BluetoothCentralManagerCallback() {
            @Override
            public void onConnectedPeripheral(@NotNull BluetoothPeripheral peripheral) {
                CynefenLog.i("connected to '%s'", peripheral.getName());

                // Asks for the MTU given by WAVELYNX_MAXIMUM_TRANSFER_UNIT right after connecting.
                peripheral.requestMtu(BleConstants.WAVELYNX_MAXIMUM_TRANSFER_UNIT);
            }

            @Override
            public void onConnectionFailed(@NotNull BluetoothPeripheral peripheral, @NotNull HciStatus status) {
                CynefenLog.e("connection '%s' failed with status %d", peripheral.getName(), status.value);
                // A failed connection is a final result, reported with the device-disconnected
                // error.
                setResultWithExternalError(CynefenBLEErrors.getBleDeviceDisconnected());
            }

            @Override
            public void onDisconnectedPeripheral(@NotNull BluetoothPeripheral peripheral, @NotNull HciStatus status) {
                // A disconnect only logs and does not end the attempt here.
                CynefenLog.i("disconnected %s with status %d", peripheral.getName(), status.value);
            }

            @Override
            public void onDiscoveredPeripheral(@NotNull BluetoothPeripheral peripheral, @NotNull ScanResult scanResult) {
                // For each advertisement, decodes a device identifier and a service UUID and drops
                // peripherals without a known service. It records RSSI for every reader whose UUID
                // appears in the identifier and, once allowed, starts with the strongest one.
                if (serviceUuids == null) {
                    serviceUuids = new Gson().fromJson(CynefenBLE.getAdvertismentServiceUuids(), new TypeToken<ArrayList<String>>() {
                    }.getType());
                }
                int rssi = scanResult.getRssi();
                String deviceUuid = getDeviceUuid(scanResult);
                String serviceUuid = getServiceUuid(scanResult);
                String macAddress = scanResult.getDevice().getAddress();
                // When the advertised service UUID is not in advServiceUuids, the
                // manufacturer-data form from getAllegionGen2ManufacturerData is tried instead. On
                // failure that method returns null, which the empty check below drops.
                if (!StringUtils.containsIgnoreCase(advServiceUuids, serviceUuid)) {
                    serviceUuid = getAllegionGen2ManufacturerData(scanResult);
                }
                if (TextUtils.isEmpty(serviceUuid)) {
                    return;
                }
                // Stored on the peripheral; startTransaction passes it to CynefenBLE, and
                // onCharacteristicUpdate reads it back.
                peripheral.setServiceUuid(serviceUuid);
                CynefenLog.i("onDiscoveredPeripheral " + peripheral.getName() + " " + deviceUuid + " " + rssi + " " + macAddress);

                // The fallback string must also be in advServiceUuids, or the advertisement is
                // ignored.
                if (!StringUtils.containsIgnoreCase(advServiceUuids, serviceUuid)) {
                    return;
                }

                for (CynefenBLECredential credential : cynefenBLECredentials) {
                    int minimumAllowedRssi = credential.getMinimumAllowedRssi();
                    for (ReaderData reader : credential.getAccessPoints()) {
                        // The match is a substring test that ignores case: a reader UUID "ab12"
                        // matches the identifier "00AB12FF".
                        if (deviceUuid.toLowerCase().contains(reader.getReaderUuid().toLowerCase())) {
                            int currentRssiValue = 0;
                            boolean isDeviceKnown = false;
                            // Unboxing a missing entry throws NullPointerException, which is
                            // caught, so isDeviceKnown stays false on a peripheral's first
                            // sighting.
                            try {
                                currentRssiValue = deviceWithRssiValueDictionary.get(peripheral);
                                isDeviceKnown = true;
                            } catch (Exception ex) {
                                // device has no recorded RSSI yet
                            }

                            // Example: with -70 stored, a new -60 replaces it, while a new -75
                            // keeps -70.
                            if (isDeviceKnown && currentRssiValue < rssi) {
                                deviceWithRssiValueDictionary.remove(peripheral);
                                deviceWithRssiValueDictionary.put(peripheral, rssi);
                            } else if (!isDeviceKnown) {
                                deviceWithRssiValueDictionary.put(peripheral, rssi);
                            }

                            try {
                                deviceWithReaderUuidDictionary.get(peripheral);
                                deviceWithReaderUuidDictionary.remove(peripheral);
                            } catch (Exception e) {
                            }
                            // The put replaces any earlier identifier stored for this peripheral.
                            deviceWithReaderUuidDictionary.put(peripheral, deviceUuid);

                            // With a single credential, a reader is chosen on every matching
                            // sighting without waiting for the half-second window.
                            if (waitedLongEnough || cynefenBLECredentials.size() == 1) {
                                // The map is not empty because an entry was just put. When RSSI
                                // values tie, the last entry in HashMap iteration order is chosen.
                                Map.Entry<BluetoothPeripheral, Integer> closestDevice = getClosestDeviceEntry(deviceWithRssiValueDictionary);
                                int highestRssi = closestDevice.getValue();

                                // The strongest reading must lie strictly between the matched
                                // credential's minimum and zero. With a minimum of -80, -65
                                // passes, while -80, -85 and 0 do not.
                                if (highestRssi > minimumAllowedRssi && highestRssi < 0) {
                                    final String serviceIdentifierUuid = deviceWithReaderUuidDictionary.get(closestDevice.getKey());
                                    // With door verification on, the listener decides and scanning
                                    // stops while it answers. A yes starts the transaction; a no
                                    // records this reader's path and reports SHOULD_NOT_CONTINUE.
                                    if (CynefenSDK.getInstance().getCynefenConfiguration().getShouldVerifyDoor()) {
                                        communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.SHOULD_CONTINUE, reader.getAccessPointPath(), null,
                                                shouldContinue -> {
                                                    if (shouldContinue) {
                                                        startBluetoothPeripheralTransaction(closestDevice.getKey(),serviceIdentifierUuid);
                                                        return;
                                                    }
                                                    accessPointPath = reader.getAccessPointPath();
                                                    setResult(UnlockResult.SHOULD_NOT_CONTINUE);
                                                }));
                                        bleConnectionManager.stopScan();
                                        // Moves on to the next reader of this credential without
                                        // connecting directly.
                                        continue;
                                    }
                                    // Without door verification, the transaction starts at once.
                                    startBluetoothPeripheralTransaction(closestDevice.getKey(),serviceIdentifierUuid);
                                }
                            }
                        }
                    }
                }
            }

            // Every reader whose UUID is contained in the chosen peripheral's identifier gets
            // credentials built for its door type. Each such reader sets accessPointPath and calls
            // startTransaction, so with one match this runs once.
            private void startBluetoothPeripheralTransaction(BluetoothPeripheral bluetoothPeripheral, String serviceIdentifierUuid) {
                for (CynefenBLECredential requestedCredential : cynefenBLECredentials) {
                    for (ReaderData reader : requestedCredential.getAccessPoints()) {
                        if (serviceIdentifierUuid.toLowerCase().contains(reader.getReaderUuid().toLowerCase())) {
                            String jsonCredentials = "";
                            // Door types other than these two leave jsonCredentials as an empty
                            // string.
                            switch (reader.getDoorType()) {
                                case WAVELYNX:
                                    // Wavelynx credentials carry the user id, the access point id,
                                    // the BLE credential and the time frame.
                                    jsonCredentials = new Gson().toJson(new WavelynxCredentials(requestedCredential.getUserId(), reader.getAccessPointPath().getAccessPointId(), requestedCredential.getBleCredential(), requestedCredential.getTimeFrame()));
                                    break;
                                case ALLEGION:
                                    String cynefenDeviceId = CynefenSDK.getInstance().getDeviceId();
                                    String deviceModelId = reader.getDeviceModelId();
                                    // A model id whose last character is "b" or "B" gives firstGen
                                    // false; any other last character, for example "A", gives
                                    // true.
                                    boolean firstGen = !deviceModelId.substring(deviceModelId.length() - 1).equalsIgnoreCase("b");
                                    // Combines the SDK device id, a fixed "1", the model id, the
                                    // generation flag and true.
                                    jsonCredentials = new Gson().toJson(new AllegionCredentials(cynefenDeviceId, "1", reader.getDeviceModelId(), firstGen, true));
                                    break;
                            }
                            accessPointPath = reader.getAccessPointPath();
                            // Kept on the peripheral so that a retry can pass the same JSON to
                            // startTransaction again.
                            bluetoothPeripheral.setJsonCredentials(jsonCredentials);
                            startTransaction(bluetoothPeripheral);
                        }
                    }
                }
            }

            @Override
            public void onBluetoothAdapterStateChanged(int state) {
                CynefenLog.i("bluetooth adapter changed state to " + state);
            }
        };

        // Central manager callbacks are delivered through a handler on the main looper.
        bleConnectionManager = new BluetoothCentralManager(CynefenSDK.getInstance().getContext(), bluetoothCentralCallback, new Handler(Looper.getMainLooper()));

        deviceWithRssiValueDictionary = new HashMap<>();
        deviceWithReaderUuidDictionary = new HashMap<>();
    }

    /**
     * Sets waitedLongEnough after about half a second. The task runs every 10 ms, starting at
     * once, and adds 10 to count, so the 50th run, at about 490 ms, reaches 500 and cancels the
     * timer.
     */
    private void waitForHalfASecond() {
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            int count = 0;

            @Override
            public void run() {
                count += 10;

                if (count >= 500) {
                    waitedLongEnough = true;
                    timer.cancel();
                }
            }
        }, 0, 10);
    }

    /**
     * Returns the entry with the highest RSSI; since RSSI is negative dBm, -55 beats -70. If the
     * map were empty, Collections.max would throw NoSuchElementException; the only caller puts an
     * entry first.
     */
    private Map.Entry<BluetoothPeripheral, Integer> getClosestDeviceEntry(Map<BluetoothPeripheral, Integer> map) {
        Integer max = Collections.max(map.values());

        Map.Entry<BluetoothPeripheral, Integer> maxEntry = null;
        for (Map.Entry<BluetoothPeripheral, Integer> entry : map.entrySet()) {
            if (max.equals(entry.getValue())) {
                maxEntry = entry;
            }
        }

        return maxEntry;
    }


    /**
     * Ends the CynefenBLE transaction first, then drops any connection and stops scanning. It is
     * safe to call when nothing is connected.
     */
    private void resetAfterBleComplete() {
        // CynefenBLE is ended before the connection is dropped.
        CynefenBLE.endTransaction();

        if (bleConnectionManager != null) {
            // Cancels a connection only if one exists, so this can run before any connection was
            // made.
            if (bleConnectionManager.getConnectedPeripheral() != null) {
                bleConnectionManager.getConnectedPeripheral().cancelConnection();
            }
            bleConnectionManager.stopScan();
        }
    }

    /**
     * Builds a hex device identifier from the scan record. It tries three sources in order, each
     * only when the earlier ones left it empty: the first service data value, 8 bytes at the
     * offset where the reversed service UUID pattern is found, and 8 bytes from the record's tail.
     */
    private String getDeviceUuid(ScanResult scanResult) {
        String deviceUuid = "";

        if (scanResult == null) {
            return deviceUuid;
        }

        try {
            if (scanResult.getScanRecord() != null) {
                Collection<byte[]> serviceDataValues = scanResult.getScanRecord().getServiceData().values();
                // Only the first service data value in map iteration order is used.
                for (byte[] serviceData : serviceDataValues) {
                    deviceUuid = byteArrayToHexString(serviceData);
                    break;
                }
            }

            if (deviceUuid != null && deviceUuid.isEmpty() && scanResult.getScanRecord() != null) {
                String serviceUuid = getServiceUuid(scanResult);
                if (!TextUtils.isEmpty(serviceUuid)) {
                    byte[] scanRecordBytes = scanResult.getScanRecord().getBytes();
                    byte[] deviceUuidBytes = new byte[8];
                    int serviceDataOffset = ByteUtils.lastPatternAt(scanResult.getScanRecord().getBytes(),
                            getBleTransferCharUuidKeyBytesLittleEndian(serviceUuid));

                    // Example: a 31-byte record with offset 25 needs 33 bytes, so an empty
                    // identifier is returned.
                    if (scanRecordBytes.length < serviceDataOffset + deviceUuidBytes.length) {
                        return "";
                    }
                    System.arraycopy(scanRecordBytes, serviceDataOffset, deviceUuidBytes, 0, deviceUuidBytes.length);
                    deviceUuid = byteArrayToHexString(deviceUuidBytes).replace("-", "");
                }
            }
            if (deviceUuid != null && deviceUuid.isEmpty() && scanResult.getScanRecord() != null) {
                byte[] scanRecordBytes = scanResult.getScanRecord().getBytes();
                //device uuid located in last 16 bytes of adv data, first 8 of that block
                byte[] deviceUuidBytes = Arrays.copyOfRange(scanRecordBytes, scanRecordBytes.length - 16, scanRecordBytes.length - 8);
                deviceUuid = byteArrayToHexString(deviceUuidBytes);
            }

        } catch (Exception scanEx) {
            // Any exception leaves whatever identifier was built so far.
            scanEx.printStackTrace();
        }

        return deviceUuid;
    }

    /**
     * Returns the first advertised service UUID or, if there is none, the first service data key;
     * returns "" when neither exists or an exception occurs.
     */
    private String getServiceUuid(ScanResult scanResult) {
        String serviceUuid = "";
        if (scanResult == null) {
            return serviceUuid;
        }

        try {
            if (scanResult.getScanRecord() != null && scanResult.getScanRecord().getServiceUuids() != null && !scanResult.getScanRecord().getServiceUuids().isEmpty()) {
                serviceUuid = scanResult.getScanRecord().getServiceUuids().get(0).toString();
            }

            if (serviceUuid != null && serviceUuid.isEmpty() && scanResult.getScanRecord() != null) {
                for (ParcelUuid uu : scanResult.getScanRecord().getServiceData().keySet()) {
                    serviceUuid = uu.getUuid().toString();
                    break;
                }
            }
        } catch (Exception scanEx) {
            scanEx.printStackTrace();
        }
        return serviceUuid;
    }

    /**
     * Returns the bytes of the given UUID in little-endian order, used as the key to search for
     * the device identifier within the BLE Scan Record.
     *
     * @param bleServiceCharUuid the BLE service UUID
     * @return the reversed UUID bytes
     */
    private byte[] getBleTransferCharUuidKeyBytesLittleEndian(String bleServiceCharUuid) {
        // Removing dashes turns a 36-character UUID into 32 hex digits, or 16 bytes. Reversing
        // them gives the little-endian order in which 128-bit UUIDs appear in advertisement data.
        byte[] bytes = hexStringToByteArray(bleServiceCharUuid.replace("-", "").toUpperCase());
        ByteUtils.reverse(bytes);
        return bytes;
    }

    /**
     * Builds a hex string from the first manufacturer-specific entry: the two manufacturer id
     * bytes, low byte first, followed by the first three data bytes. Example: id 0x1234 with data
     * starting 01 02 03 gives the hex of 34 12 01 02 03.
     */
    private String getAllegionGen2ManufacturerData(ScanResult scanResult) {

        try {
            int manufacturerInt = scanResult.getScanRecord().getManufacturerSpecificData().keyAt(0);
            // The cast keeps the low 16 bits of the key.
            short manufacturer = (short) manufacturerInt;

            byte[] versionData = scanResult.getScanRecord().getManufacturerSpecificData(manufacturer);
            byte[] cynefenOutput = new byte[0];
            if (versionData != null) {
                // 2 bytes of manufacturer code followed by 3 bytes of manufacturer data
                cynefenOutput = ByteBuffer.allocate(5)
                        .putShort(0, Short.reverseBytes(manufacturer))
                        .array();

                // Data shorter than three bytes makes arraycopy throw. That exception, like
                // missing manufacturer data, is caught and the method returns null.
                System.arraycopy(versionData, 0, cynefenOutput, 2, 3);
            }

            // When no data exists for the id, the hex of an empty array is returned.
            return byteArrayToHexString(cynefenOutput);
        } catch (Exception e) {
        }
        return null;
    }

    private void provideExternalCredentials(Stlv stlvMessage, String config) {
        // The config string's bytes become CynefenBLE's response for the message's service and
        // characteristic, and the loop then continues.
        CynefenBLE.provideResponse(config.getBytes(), stlvMessage.getBleManagerData().getServiceUuid(), stlvMessage.getBleManagerData().getCharacteristicUuid());
        getNextMessage();
    }

    /**
     * Needs bleServiceUuids to be loaded and matches keys exactly. An unknown service, or a
     * characteristic with no type, gives false.
     */
    private boolean isCharacteristicListen(String serviceUuid, String characteristicUuid) {
        HashMap<String, CharacteristicType> characteristics = bleServiceUuids.get(serviceUuid);
        if (characteristics != null) {
            boolean bool = (characteristics.get(characteristicUuid) == CharacteristicType.LISTEN);
            CynefenLog.i("CharacteristicListen is " + bool);
            return bool;
        } else {
            CynefenLog.i("CharacteristicMap is null");
            return false;
        }
    }

    /**
     * Does nothing when CynefenBLE has no queued message. Otherwise it parses the STLV JSON into
     * nextMessage and dispatches on its operation type.
     */
    private void getNextMessage() {
        if (CynefenBLE.hasNextMessage()) {
            String stlvJson = CynefenBLE.getNextMessage();

            nextMessage = new Gson().fromJson(stlvJson, Stlv.class);
            if (nextMessage != null) {
                switch (nextMessage.getBleManagerData().getOperationType()) {
                    case READ:
                        // The first collected characteristic whose UUID matches, ignoring case, is
                        // used; if none matches, nothing is sent and the loop stops here.
                        for (BluetoothGattCharacteristic characteristic : getBleCharacteristics()) {
                            if (characteristic.getUuid().toString().equalsIgnoreCase(nextMessage.getBleManagerData().getCharacteristicUuid())) {
                                bleConnectionManager.getConnectedPeripheral().readCharacteristic(characteristic);
                                CynefenLog.i("getNextMessage Read: "+nextMessage.getBleManagerData().getCharacteristicUuid().toUpperCase() + " " + bytes2String(nextMessage.getTransmitBytes()));
                                break;
                            }
                        }
                        break;
                    case WRITE:
                        for (BluetoothGattCharacteristic characteristic : getBleCharacteristics()) {
                            if (characteristic.getUuid().toString().equalsIgnoreCase(nextMessage.getBleManagerData().getCharacteristicUuid())) {
                                CynefenLog.i("getNextMessage Write: "+nextMessage.getBleManagerData().getCharacteristicUuid().toUpperCase() + " " + bytes2String(nextMessage.getTransmitBytes()));
                                bleConnectionManager.getConnectedPeripheral().writeCharacteristic(characteristic, nextMessage.getTransmitBytes(), WriteType.WITH_RESPONSE);
                                break;
                            }
                        }
                        break;
                    case WRITE_WITHOUT_RESPONSE:
                        for (BluetoothGattCharacteristic characteristic : getBleCharacteristics()) {
                            if (characteristic.getUuid().toString().equalsIgnoreCase(nextMessage.getBleManagerData().getCharacteristicUuid())) {
                                bleConnectionManager.getConnectedPeripheral().writeCharacteristic(characteristic, nextMessage.getTransmitBytes(), WriteType.WITHOUT_RESPONSE);
                                CynefenLog.i("getNextMessage Write No Response: "+nextMessage.getBleManagerData().getCharacteristicUuid().toUpperCase() + " " + bytes2String(nextMessage.getTransmitBytes()));
                                break;
                            }
                        }
                        break;
                    case REQUEST_EXTERNAL_CREDENTIALS:
                        handleRequestExternalCredentialsEvent(nextMessage);
                        break;
                    case NOTIFY_ME:
                        // Answers CynefenBLE with a single byte after getLength() seconds, so a
                        // length of 5 posts after 5000 ms. The characteristic UUID is left empty.
                        notifyMeHandler.postDelayed(() ->
                                        CynefenBLE.provideResponse(new byte[] {0x01},nextMessage.getBleManagerData().getServiceUuid(),""),
                                nextMessage.getLength() * 1000
                        );
                        break;
                    case SUCCESS:
                        setResult(UnlockResult.SUCCEEDED);
                        break;
                    case SUCCESS_WITH_RESPONSE:
                        // The response goes to onRequestExternalCredentials, and success is
                        // reported without waiting for its callback.
                        provideResponseForExternalCredentials(nextMessage);
                        setResult(UnlockResult.SUCCEEDED);
                        break;
                    case FAILED:
                        // FAILED ends the attempt, while FAILED_WITH_RESPONSE may retry or pass
                        // its response on.
                        handleFailedEvent(false, nextMessage);
                        break;
                    case FAILED_WITH_RESPONSE:
                        handleFailedEvent(true,nextMessage);
                        break;
                    default:
                        break;
                }
            } else {
                // A message that parses to null is only logged, and nothing further is sent from
                // here.
                CynefenLog.e("Either stream flags were set to fail, or transaction state was neither data transfer nor end");
            }
        }
    }

    /**
     * The connection is made only when CynefenBLE accepts the transaction for this service UUID and
     * credentials. Scanning stops first so that discovery callbacks do not start another
     * connection.
     */
    private void startTransaction(BluetoothPeripheral device) {
        // accessPointPath has already been set by the caller.
        communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.CONNECTING, accessPointPath, null, null));
        // When CynefenBLE refuses the service UUID and credentials, no connection is made.
        if (CynefenBLE.startTransaction(device.getServiceUuid(), device.getJsonCredentials()) == true) {
            bleConnectionManager.stopScan();
            bleConnectionManager.connectPeripheral(device, peripheralCallback);
        }
    }

    private void handleRequestExternalCredentialsEvent(Stlv stlvMessage) {
        // In config mode on a retry, the request data JSON gets resetTempKey set to true before
        // the request; otherwise it is sent unchanged.
        if (isConfigModeOn) {
            if (retried && stlvMessage.getBleManagerData().getRequestData() != null) {
                CynefenControlLockConfigRequestBody controlLockRequestBody = new Gson().fromJson(stlvMessage.getBleManagerData().getRequestData(), CynefenControlLockConfigRequestBody.class);
                controlLockRequestBody.setResetTempKey(true);
                stlvMessage.getBleManagerData().setRequestData(new Gson().toJson(controlLockRequestBody));
            }
        }

        requestExternalCredentials(stlvMessage);
    }

    /**
     * Asks onRequestExternalCredentials for credentials for the current access point. The
     * parameter shadows the nextMessage field, so the callbacks use the message passed in.
     * Exceptions thrown by the listener are printed and not reported.
     */
    private void requestExternalCredentials(Stlv nextMessage) {
        try {
            onRequestExternalCredentials.requestCredentials(accessPointPath.getAccessPointId(), nextMessage.getBleManagerData().getRequestData(), new IOnExternalCredentialsReceivedListener() {
                @Override
                public void onReceived(String config) {
                    if (isConfigModeOn) {
                        encryptedConfig = config;
                    }
                    // Pending NOTIFY_ME responses are dropped once credentials arrive.
                    notifyMeHandler.removeCallbacksAndMessages(null);
                    // A null config ends this path without advancing the loop.
                    if (config != null) {
                        provideExternalCredentials(nextMessage, config);
                    }
                }

                @Override
                public void onFailed(CynefenError error) {
                    notifyMeHandler.removeCallbacksAndMessages(null);
                    setResultWithExternalError(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleFailedEvent(boolean hasResponse, Stlv nextMessage) {
        // Without a response, a message lacking an error text gives the generic transmission
        // failure; one with an error text reports it.
        if (!hasResponse) {
            String errorMessage = nextMessage.getBleManagerData().getErrorMessage();
            if (errorMessage == null){
                setResult(UnlockResult.FAILED_BLE_TRANSMISSION);
            }else {
                setResultWithExternalError(CynefenBLEErrors.getBleErrorWithDescription(errorMessage));
            }


        } else {
            // With a response in config mode, the connection is retried; otherwise the response
            // goes to onRequestExternalCredentials, whose onProcessed then retries.
            if (isConfigModeOn) {
                retryAllegionConnection(nextMessage);
            } else {
                provideResponseForExternalCredentials(nextMessage);
            }
        }
    }

    private void retryAllegionConnection(Stlv nextMessage) {
        if (!retried) {
            retried = true;
            // The peripheral is captured before resetAfterBleComplete cancels its connection.
            BluetoothPeripheral peripheral = bleConnectionManager.getConnectedPeripheral();
            resetAfterBleComplete();
            // Posts to the current thread's looper, which must exist. After 1000 ms the same
            // peripheral, still holding its JSON credentials, goes through startTransaction again.
            new Handler(Looper.myLooper()).postDelayed(() -> {
                startTransaction(peripheral);
            }, 1000);
        } else {
            // A second failure clears the flag, so a later sequence can retry again, and reports
            // the message's error.
            retried = false;
            setResultWithExternalError(CynefenBLEErrors.getBleErrorWithDescription(nextMessage.getBleManagerData().getErrorMessage()));
        }
    }

    /**
     * Passes the request data and encryptedConfig to onRequestExternalCredentials. Once it is
     * processed, only FAILED_WITH_RESPONSE messages lead to a retry; a processing failure ends the
     * attempt with that error.
     */
    private void provideResponseForExternalCredentials(Stlv nextMessage) {
        try {

            onRequestExternalCredentials.provideResponse(accessPointPath.getAccessPointId(), nextMessage.getBleManagerData().getRequestData(), encryptedConfig, new IOnExternalCredentialsProcessedListener() {
                @Override
                public void onProcessed() {
                    OperationType operationType = nextMessage.getBleManagerData().getOperationType();
                    if (operationType == OperationType.FAILED_WITH_RESPONSE) {
                        retryAllegionConnection(nextMessage);
                    }
                }

                @Override
                public void onFailed(CynefenError error) {
                    setResultWithExternalError(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the object lock with setResult and setResultWithExternalError, so the flag check and
     * the timeout report cannot interleave with them.
     */
    private synchronized void setTimedOut() {
        CynefenLog.d("Timed out");
        if (isResultProcessed) {
            return;
        }

        setResult(UnlockResult.TIMEOUT);
    }

    /**
     * Marks the attempt processed and tears everything down before notifying. Both success values
     * map to SUCCESS; every other value maps to FAILED with its error, and unlisted values get the
     * unknown error.
     */
    private synchronized void setResult(UnlockResult result) {
        isResultProcessed = true;
        resetAfterBleComplete();

        switch (result){
            case SUCCEEDED:
            case SUCCESSFUL_BLE_TRANSMISSION:
                communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.SUCCESS, accessPointPath, null, null));
                break;
            case BLE_DISABLED_ON_DEVICE:
                communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, accessPointPath, CynefenBLEErrors.getBleDisabledOnDevice(), null));
                break;
            case FAILED_BLE_TRANSMISSION:
                communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, accessPointPath, CynefenBLEErrors.getBleFailedTransmission(), null));
                break;
            case DENIED:
            case DENIED_PROXIMITY:
                communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, accessPointPath, CynefenBLEErrors.getBleAccessDenied(), null));
                break;
            case TIMEOUT:
                communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, accessPointPath, CynefenBLEErrors.getBleAuthenticationTimedOut(), null));
                break;
            case LOCATION_DISABLED_ON_DEVICE:
                communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, accessPointPath, CynefenBLEErrors.getBleLocationDisabledOnDevice(), null));
                break;
            case REQUIRED_PERMISSION_NOT_GRANTED:
                communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, accessPointPath, CynefenBLEErrors.getBleLocationPermissionNotGranted(), null));
                break;
            case SHOULD_NOT_CONTINUE:
                communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, accessPointPath, CynefenErrors.getSdkNotAllowedToContinue(), null));
                break;
            case BLUETOOTH_PERMISSION_NOT_GRANTED:
                communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, accessPointPath, CynefenBLEErrors.getBleBluetoothPermissionNotGranted(), null));
                break;
            default:
                communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, accessPointPath, CynefenBLEErrors.getBleUnknownError(), null));
                break;
        }
    }

    /**
     * Reports FAILED with the caller's error and a new, empty AccessPointPath instead of the
     * current one.
     */
    private synchronized void setResultWithExternalError(CynefenError error){
        isResultProcessed = true;
        resetAfterBleComplete();
        communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, new AccessPointPath(), error, null));
    }

    /**
     * Starts the half-second reader-selection wait in every case. Without a cancellation signal, a
     * 30-second timer runs; with one, no timer is started and cancellation ends the attempt
     * instead.
     */
    protected void addTimeout(CancellationSignal cancellationSignal) {
        waitForHalfASecond();

        if (cancellationSignal == null) {
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                int count = 0;

                @Override
                public void run() {
                    // The first tick runs at once, so count reaches 30 about 29 seconds after
                    // start.
                    count++;
                    // The timer stops once a result is reported, or at the timeout.
                    if (isResultProcessed) {
                        timer.cancel();
                    } else if (count == DEFAULT_TIMEOUT_IN_SECONDS) {
                        setTimedOut();
                        timer.cancel();
                    }
                }
            }, 0, 1000);
        } else {
            // A signal that is already cancelled ends the attempt at once. Cancellation marks it
            // processed and tears down without calling the listener.
            if (cancellationSignal.isCanceled()) {
                isResultProcessed = true;
                resetAfterBleComplete();
                return;
            }

            cancellationSignal.setOnCancelListener(() -> {
                isResultProcessed = true;
                resetAfterBleComplete();
            });
        }
    }

    /**
     * Checks prerequisites in order and reports the first failure through the listener before
     * returning false.
     */
    public boolean arePermissionsGranted() {
        if (bleConnectionManager == null) {
            isResultProcessed = true;
            communicateWithAccessPointListener.onResult(new CynefenResult(AccessPointCommunicationState.FAILED, new AccessPointPath(), CynefenBLEErrors.getBleConnectionManagerFailedToInitialize(), null));
            return false;
        }

        // On Android 12 and later, a missing scan or connect permission fails first, and location
        // is not checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            setResult(UnlockResult.BLUETOOTH_PERMISSION_NOT_GRANTED);
            return false;
        } else {
            // check to ensure bluetooth is enabled on device
            if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                setResult(UnlockResult.BLE_DISABLED_ON_DEVICE);
                return false;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // Before Android 12, both the fine location permission and enabled location
                // services are required.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    setResult(UnlockResult.REQUIRED_PERMISSION_NOT_GRANTED);
                    return false;
                } else if (!LocationUtils.isLocationEnabled(context)) {
                    setResult(UnlockResult.LOCATION_DISABLED_ON_DEVICE);
                    return false;
                }
            }
        }
        // True means nothing was reported and every check passed.
        return true;
    }
}
