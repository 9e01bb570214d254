package com.telmerex.mobile.sdk.helper;

import android.bluetooth.BluetoothDevice;

import com.telmerex.mobile.sdk.bluetooth.BluetoothReader;
import com.telmerex.mobile.sdk.listener.ServiceListener;

/**
 * Receives what readers do on the GATT server: links, writes, reads and the MTU.
 */
public interface GattServerListener extends ServiceListener {

    /** Returns the session of a linked reader, or null. */
    BluetoothReader findSession(BluetoothDevice device);

    /** A reader's link changed to the given BluetoothProfile state. */
    boolean onLinkStateChanged(BluetoothDevice device, int state);

    /** Stores data a reader wrote at the offset; on complete, the request is answered. */
    boolean writeData(BluetoothReader conn, int offset, byte[] data, boolean complete);

    /** Returns the part of the answer at the offset, or null. */
    byte[] readData(BluetoothReader conn, int offset);

    /** The reader has read the whole answer. */
    void onDataReceived(BluetoothReader conn);

    void onMtuChanged(BluetoothDevice device, int mtu);
}
