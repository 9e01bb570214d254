package com.telmerex.mobile.sdk.helper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.telmerex.mobile.sdk.bluetooth.BluetoothReader;
import com.telmerex.mobile.sdk.bluetooth2.BleService;
import com.telmerex.mobile.sdk.server.GattServiceManager;

/**
 * Holds the GATT server that serves the SDK's services to readers, and opens links to readers.
 * Readers write requests to the write characteristic and read the answers from the read one.
 */
public class BleHelper implements GattServiceManager {
    private Context context;
    private BluetoothManager manager;
    private GattServerListener listener;
    private BluetoothGattServer server;

    private final BluetoothGattServerCallback callback = new BluetoothGattServerCallback() {
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            // A status other than GATT_SUCCESS is reported as a failed registration.
            listener.onGattServiceRegistered(service.getUuid(), status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            listener.onLinkStateChanged(device, newState);
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            listener.onMtuChanged(device, mtu);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // Null when the device has no reader session; the request is then answered as failure.
            BluetoothReader conn = session(device, characteristic);
            // A prepared write only stores its part; the request is answered on execute.
            boolean ok = conn != null && listener.writeData(conn, offset, value, !preparedWrite);
            // Answered only when the client asked for a response; the offset and value are echoed
            // back as given.
            if (responseNeeded) {
                respond(device, requestId, ok, offset, value);
            }
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            BluetoothReader conn = listener.findSession(device);
            // With execute false, writeData is not called and the answer is failure.
            respond(device, requestId, execute && conn != null && listener.writeData(conn, 0, null, true), 0, null);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            BluetoothReader conn = session(device, characteristic);
            // readData returns null when it has nothing to give; that is answered as failure.
            byte[] data = conn == null ? null : listener.readData(conn, offset);
            respond(device, requestId, data != null, offset, data);
            // A part shorter than a packet is the answer's last one.
            if (data != null && data.length < conn.getPacketSize()) {
                listener.onDataReceived(conn);
            }
        }
    };

    public void initialize(Context context, BluetoothManager manager, GattServerListener listener) {
        this.context = context;
        this.manager = manager;
        this.listener = listener;
    }

    /**
     * Opens the GATT server when none is open; false when the device cannot serve.
     */
    public synchronized boolean openServer() {
        // An open server is reused; a second call opens nothing new.
        if (server == null) {
            // openGattServer may return null, and the result then reports false.
            server = manager.openGattServer(context, callback);
        }
        return server != null;
    }

    @Override
    public synchronized boolean isReady() {
        return server != null;
    }

    public synchronized void release() {
        if (server != null) {
            server.close();
            // Nulled so that a later openServer opens a fresh server.
            server = null;
        }
    }

    @Override
    public synchronized boolean registerService(BleService service) {
        // Without a server nothing is added. A true result only means the add was started; the
        // outcome comes through onServiceAdded.
        return server != null && server.addService(service.getService());
    }

    @Override
    public synchronized boolean unregisterService(BleService service) {
        return server != null && server.removeService(service.getService());
    }

    /**
     * Opens a link to a reader as central; the reader then uses the GATT server over it.
     */
    public BluetoothGatt connect(BluetoothDevice device, BluetoothGattCallback gattCallback) {
        // autoConnect is false, so it connects directly now; the LE transport is forced.
        return device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * True while the stack holds a GATT link to the device.
     */
    public boolean isConnected(BluetoothDevice device) {
        // Asks the Bluetooth manager, so links opened by connect() count as well.
        return manager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    private BluetoothReader session(BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
        BluetoothReader conn = listener.findSession(device);
        if (conn != null) {
            // The reader session records the service of the characteristic it last used.
            conn.setServiceId(characteristic.getService().getUuid());
        }
        return conn;
    }

    private void respond(BluetoothDevice device, int requestId, boolean ok, int offset, byte[] value) {
        // Copied to a local so that a concurrent release() cannot null it between the check and
        // the call.
        BluetoothGattServer s = server;
        if (s != null) {
            s.sendResponse(device, requestId, ok ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE, offset, value);
        }
    }
}
