/*
 * Stand-in for a Cynefen BLE reader or control lock (a device), on Robolectric's Bluetooth
 * shadows. Put in range, it advertises its service id with its reader uid (hex) as service data;
 * connected, it offers CynefenBLEEngine's GATT service, takes writes on the characteristic and
 * answers each by notification: status BleConstants.OK_STATUS_RESPONSE when it opens, 0x01 when
 * it refuses. A Bluetooth reader opens only for the credential it was given; a control lock takes
 * any command relayed to it (it cannot check the server's signature), and the server, which issued
 * the command, confirms the unlock. One that refuses links (busy with another phone) drops each
 * connection attempt.
 */
package com.cynefen.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.cynefen.sdk.ble.BleConstants;
import com.cynefen.sdk.ble.utils.StringUtils;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class CynefenReader {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static int devices;

    private final String serviceUuid;
    private final String readerUid;
    private final byte[] credential;
    private int openings;
    private boolean refusesLinks;

    private CynefenReader(String serviceUuid, String readerUid, byte[] credential) {
        this.serviceUuid = serviceUuid;
        this.readerUid = readerUid;
        this.credential = credential;
    }

    /** A Bluetooth reader that opens for the given BLE credential of a pass. */
    public static CynefenReader reader(String readerUid, String credential) {
        return new CynefenReader(BleConstants.WAVELYNX_BLE_CREDENTIAL_SERVICE_UUID, readerUid, credential.getBytes(StandardCharsets.UTF_8));
    }

    /** A control lock with the given serial number (hex). */
    public static CynefenReader controlLock(String serialNumber) {
        return new CynefenReader(BleConstants.ALLEGION_BLE_CREDENTIAL_SERVICE_UUID, serialNumber, null);
    }

    /** How often it opened. */
    public int openings() {
        return openings;
    }

    /** From now on it drops each connection attempt. */
    public void refuseLinks() {
        refusesLinks = true;
    }

    /**
     * Puts it in range of this device's (enabled) Bluetooth adapter, heard at the given RSSI: a
     * scan hears it when it starts, and again each time it advertises, every 100 ms of the main
     * looper's clock.
     */
    public void placeInRange(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(String.format("CF:00:00:00:%02X:%02X", ++devices / 256, devices % 256));
        shadowOf(device).setName("Reader " + readerUid);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                    List<ScanFilter> filters = scan.scanFilters();
                    if (scan.scanCallback() != null && (filters == null || filters.isEmpty() || filters.stream().anyMatch(filter -> filter.matches(result)))) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
                handler.postDelayed(this, 100);
            }
        }, 100);
    }

    private byte[] advertisement() {
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(UUID.fromString(serviceUuid).getLeastSignificantBits())
                .putLong(UUID.fromString(serviceUuid).getMostSignificantBits()).array();
        byte[] uid = StringUtils.hexStringToByteArray(readerUid);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(17);
        out.write(0x07); // complete list of 128-bit service ids
        out.writeBytes(uuid);
        out.write(17 + uid.length);
        out.write(0x21); // 128-bit service data
        out.writeBytes(uuid);
        out.writeBytes(uid);
        return out.toByteArray();
    }

    private void accept(BluetoothGatt gatt) {
        if (refusesLinks) {
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CynefenBLEEngine.CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(CynefenBLEEngine.GATT_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        BluetoothGattCallback central = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                central.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                central.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                central.onMtuChanged(gatt, mtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                central.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
                central.onCharacteristicWrite(gatt, written, status);
                byte[] value = written.getValue();
                boolean opens = credential == null ? value.length > 0 : Arrays.equals(value, credential);
                if (opens) openings++;
                central.onCharacteristicChanged(gatt, written, new byte[] {opens ? BleConstants.OK_STATUS_RESPONSE : 0x01});
            }
        });
        gatt.connect();
    }
}
