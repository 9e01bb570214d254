/*
 * Holds one GATT connection and turns Android's GATT callbacks into calls on the peripheral
 * callback, each posted to the manager's handler so events arrive on one thread. connect stores
 * the callback and opens the link. On connection the manager is told first and service discovery
 * then starts. On disconnect the notification set is cleared, the GATT is closed and the manager
 * is told. Writes and notification changes keep the value they send in fields, because the
 * completion callbacks report it back from there.
 */
package com.cynefen.sdk.ble.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Handler;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A BLE peripheral seen by the {@link BluetoothCentralManager}, with the GATT operations the SDK
 * runs on it once connected. GATT events go to the peripheral callback on the manager's handler.
 * It also carries the advertised service id and the credential JSON of the current transaction.
 */
@SuppressLint("MissingPermission")
public class BluetoothPeripheral {

    /**
     * The Client Characteristic Configuration descriptor, which switches notifications on.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    private final BluetoothCentralManager central;
    private final Handler handler;
    /**
     * UUIDs of characteristics whose notifications were switched on by a successful CCCD write; a
     * disconnect clears the set.
     */
    private final Set<UUID> notifying = new HashSet<>();
    private BluetoothPeripheralCallback callback;
    /**
     * Null until connect; each GATT method here checks it and returns false or null instead of
     * throwing.
     */
    private BluetoothGatt gatt;
    private String serviceUuid;
    private String jsonCredentials;
    /**
     * Last value passed to writeCharacteristic, reported again in onCharacteristicWrite because
     * Android's write callback does not carry the written bytes.
     */
    private byte[] writtenValue;
    /**
     * Last value written to a CCCD; onDescriptorWrite reads its first byte to tell whether
     * notifications went on or off.
     */
    private byte[] cccdValue;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    central.connected(BluetoothPeripheral.this);
                    // Discovery starts after the manager has heard of the connection; its result
                    // arrives in onServicesDiscovered.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    notifying.clear();
                    // Closing releases this GATT client; a later connect opens a new one.
                    gatt.close();
                    // A status that matches no HciStatus value becomes ERROR.
                    central.disconnected(BluetoothPeripheral.this, HciStatus.fromValue(status));
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> callback.onServicesDiscovered(BluetoothPeripheral.this));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            // The value is copied before posting, so a setNotify call made in the meantime cannot
            // change what this completion reports.
            byte[] value = cccdValue;
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS && descriptor.getUuid().equals(CCCD)) {
                    // ENABLE_NOTIFICATION_VALUE starts with a nonzero byte and
                    // DISABLE_NOTIFICATION_VALUE with zero, so the first byte is enough to decide.
                    if (value[0] != 0) {
                        notifying.add(characteristic.getUuid());
                    } else {
                        notifying.remove(characteristic.getUuid());
                    }
                }
                // The callback is sent for failures and for other descriptors too, with the status
                // carrying the outcome.
                callback.onNotificationStateUpdate(BluetoothPeripheral.this, characteristic, GattStatus.fromValue(status));
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = writtenValue;
            handler.post(() -> callback.onCharacteristicWrite(BluetoothPeripheral.this, value, characteristic, GattStatus.fromValue(status)));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // Reads and notifications share onCharacteristicUpdate; a notification is always
            // reported as SUCCESS.
            handler.post(() -> callback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, GattStatus.fromValue(status)));
        }

        // Before Android 13 only the forms without the value are called.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Takes the value from the characteristic and forwards it to the form with the value,
            // so both paths post the same event.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            handler.post(() -> callback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, GattStatus.SUCCESS));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    };

    BluetoothPeripheral(Context context, BluetoothDevice device, BluetoothCentralManager central, Handler handler) {
        this.context = context;
        this.device = device;
        this.central = central;
        this.handler = handler;
    }

    void connect(BluetoothPeripheralCallback callback) {
        this.callback = callback;
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public String getName() {
        return device.getName();
    }

    public boolean requestMtu(int mtu) {
        // True means Android accepted the request; the MTU actually agreed is not reported here.
        return gatt != null && gatt.requestMtu(mtu);
    }

    public boolean requestConnectionPriority(ConnectionPriority priority) {
        return gatt != null && gatt.requestConnectionPriority(priority.value);
    }

    public BluetoothGattService getService(UUID serviceUuid) {
        return gatt == null ? null : gatt.getService(serviceUuid);
    }

    /**
     * Switches notifications of the characteristic on or off; it needs a CCCD. The outcome arrives
     * through onNotificationStateUpdate.
     */
    public boolean setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD);
        // Local notification delivery is switched on first; the remote CCCD write follows only if
        // that succeeds.
        if (gatt == null || cccd == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        cccdValue = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        // True only if the descriptor write was queued; on false, notifying stays unchanged
        // because no completion arrives.
        return gatt.writeDescriptor(cccd, cccdValue) == BluetoothStatusCodes.SUCCESS;
    }

    public boolean isNotifying(BluetoothGattCharacteristic characteristic) {
        return notifying.contains(characteristic.getUuid());
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return gatt != null && gatt.readCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, WriteType writeType) {
        writtenValue = value;
        // writeType chooses an acknowledged or unacknowledged write; true means only that the
        // write was queued.
        return gatt != null && gatt.writeCharacteristic(characteristic, value, writeType.writeType) == BluetoothStatusCodes.SUCCESS;
    }

    public void cancelConnection() {
        if (gatt != null) {
            // Only asks for the disconnect; the close and the manager's notice follow in
            // onConnectionStateChange.
            gatt.disconnect();
        }
    }

    /**
     * Stored here for the SDK's BLE code; this class itself never reads serviceUuid or
     * jsonCredentials.
     */
    public String getServiceUuid() {
        return serviceUuid;
    }

    public void setServiceUuid(String serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public String getJsonCredentials() {
        return jsonCredentials;
    }

    public void setJsonCredentials(String jsonCredentials) {
        this.jsonCredentials = jsonCredentials;
    }
}
