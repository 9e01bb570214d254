package com.telmerex.mobile.sdk.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

import com.telmerex.mobile.sdk.blelib.BleLibRole;
import com.telmerex.mobile.sdk.bluetooth.BluetoothReader;
import com.telmerex.mobile.sdk.helper.BleHelper;
import com.telmerex.mobile.sdk.state.BleErrorType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps one session per reader, by device address: readers seen by a scan, readers linked to the
 * GATT server, and the one link being opened as central.
 */
public class ConnectionManager {
    // HCI status of a link that timed out
    private static final int STATUS_TIMEOUT = 8;

    private final BleHelper helper;
    private final byte[] key;
    private final ConnectionListener listener;
    private final Map<String, BluetoothReader> sessions = new HashMap<>();
    /**
     * At most one central link is opened at a time. pending and pendingGatt are set and cleared
     * together, under the lock.
     */
    private BluetoothReader pending;
    private BluetoothGatt pendingGatt;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothReader conn = getConnection(gatt.getDevice());
            // A failure status fails only the link being opened. On an established link it falls
            // through, and a disconnect closes the session.
            if (status != BluetoothGatt.GATT_SUCCESS && conn != null && conn == pending) {
                failPending(status == STATUS_TIMEOUT ? BleErrorType.Timeout : BleErrorType.GeneralError, "Connection failed with status " + status);
                return;
            }
            onLinkStateChanged(gatt.getDevice(), newState);
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Every disconnected client is closed here. A failed pending link returns earlier,
                // and failPending closes it.
                gatt.close();
            }
        }
    };

    public ConnectionManager(BleHelper helper, byte[] key, ConnectionListener listener) {
        this.helper = helper;
        this.key = key;
        this.listener = listener;
    }

    /**
     * Returns the device's session, made with the given role when there is none.
     */
    public synchronized BluetoothReader createConnection(BluetoothDevice device, BleLibRole role) {
        // Keyed by address, so a later call with another role returns the existing session
        // unchanged.
        BluetoothReader conn = sessions.get(device.getAddress());
        if (conn == null) {
            conn = new BluetoothReader(device, key, role);
            sessions.put(device.getAddress(), conn);
        }
        return conn;
    }

    public synchronized BluetoothReader getConnection(BluetoothDevice device) {
        return sessions.get(device.getAddress());
    }

    /**
     * A device is active while it is linked or being linked.
     */
    public synchronized boolean isActiveDevice(BluetoothDevice device) {
        BluetoothReader conn = getConnection(device);
        return conn != null && (conn.isReady() || conn == pending);
    }

    /**
     * A linked reader seen again is checked against the stack; a link the stack no longer holds
     * is closed.
     */
    public void verifyActiveDevice(BluetoothDevice device) {
        BluetoothReader conn = getConnection(device);
        // Only ready sessions are checked, so a link still being opened is left alone.
        if (conn != null && conn.isReady() && !helper.isConnected(device)) {
            onLinkStateChanged(device, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /**
     * Opens a link as central to the scanned reader with this id. False when there is no such
     * reader or another link is being opened; true when it is linked or the link is under way.
     */
    public boolean connectReader(UUID readerUuid) {
        synchronized (this) {
            BluetoothReader conn = null;
            for (BluetoothReader c : sessions.values()) {
                if (c.getReaderUuid().equals(readerUuid)) {
                    conn = c;
                }
            }
            // Only one link is opened at a time, so a request for another reader is refused while
            // one is pending.
            if (conn == null || (pending != null && pending != conn)) {
                return false;
            }
            if (conn.isReady() || conn == pending) {
                return true;
            }
            // Set under the lock before connecting, so a concurrent call for another reader is
            // refused.
            pending = conn;
        }
        // Called without holding the lock; gattCallback takes the lock through getConnection.
        BluetoothGatt gatt = helper.connect(pending.getDevice(), gattCallback);
        synchronized (this) {
            pendingGatt = gatt;
        }
        // A null gatt means the connect never started: the pending link is failed and the listener
        // is told.
        if (gatt == null) {
            failPending(BleErrorType.GeneralError, "Connection could not be started");
            return false;
        }
        return true;
    }

    /**
     * A link changed to the given state: a new link starts a session, a lost one ends it.
     */
    public boolean onLinkStateChanged(BluetoothDevice device, int state) {
        BluetoothReader conn;
        synchronized (this) {
            // Only a connect creates a session, and it takes the peripheral role: a reader that
            // linked to the GATT server. A central link already has its session from the scan.
            conn = state == BluetoothProfile.STATE_CONNECTED ? createConnection(device, BleLibRole.BLE_Peripheral) : getConnection(device);
            if (conn == null) {
                return false;
            }
            // Repeated events do nothing: a connect for a ready session, or a disconnect for one
            // not ready, returns false with no callback.
            if (state == BluetoothProfile.STATE_CONNECTED && !conn.isReady()) {
                conn.setReady(true);
                if (conn == pending) {
                    pending = null;
                    pendingGatt = null;
                }
            } else if (state == BluetoothProfile.STATE_DISCONNECTED && conn.isReady()) {
                conn.setReady(false);
                conn.close();
                // Removed so that the next connect from this address makes a new session.
                sessions.remove(device.getAddress());
            } else {
                return false;
            }
        }
        // The listener is called after the lock is released.
        if (conn.isReady()) {
            listener.onConnectionStarted(conn);
        } else {
            listener.onConnectionClosed(conn);
        }
        return true;
    }

    /**
     * Gives up the link being opened, if any.
     */
    public void abortConnection() {
        failPending(BleErrorType.AbortByApp, "Connection aborted");
    }

    /**
     * Takes and clears the pending link under the lock, so only one of several concurrent callers
     * reports the failure.
     */
    private void failPending(BleErrorType error, String message) {
        BluetoothReader conn;
        BluetoothGatt gatt;
        synchronized (this) {
            conn = pending;
            gatt = pendingGatt;
            pending = null;
            pendingGatt = null;
        }
        // No link is being opened, for example on an abort with none pending, so nothing is
        // reported.
        if (conn == null) {
            return;
        }
        if (gatt != null) {
            // Disconnect first, then close to release the client.
            gatt.disconnect();
            gatt.close();
        }
        listener.onConnectionFailed(conn, error, message);
    }
}
