/*
 * Sits between an InterfaceManager and a PluginCallback. Requests to start, stop, suspend, query
 * or connect an interface go to the manager unchanged, and events coming back from the manager go
 * on to the listener. Each listener notification is skipped when the listener is null, but
 * controller calls have no such check. Raw advertisements are checked and turned into
 * ReaderAdvertisement objects here before they reach the listener. Input that fails any check is
 * dropped without a report.
 */
package com.telmerex.mobile.sdk.control;

import android.bluetooth.BluetoothDevice;

import com.telmerex.mobile.sdk.config.PluginAddressingMode;
import com.telmerex.mobile.sdk.config.PluginInterfaceState;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.model.ReaderAdvertisement;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.session.PluginErrorException;
import com.telmerex.mobile.sdk.plugin.PluginCallback;

import java.util.Arrays;
import java.util.UUID;

public class CallbackDispatcher {

    private InterfaceManager controller;
    private final PluginCallback listener;

    public CallbackDispatcher(PluginCallback listener, InterfaceManager controller) {
        this.listener = listener;
        this.controller = controller;
    }

    public void notifyInterfaceState(PluginInterfaceSource interfaceSource, PluginInterfaceState interfaceState) {
        if (listener != null) {
            listener.onStateChanged(interfaceSource, interfaceState);
        }
    }

    public boolean suspend(long sourceID, PluginAddressingMode addressingMode, PluginInterfaceSource interfaceSource) {
        return controller.suspend(sourceID, addressingMode, interfaceSource);
    }

    /**
     * A PluginErrorException from the manager is not caught here; for BLE sources it signals
     * failed init, overload or a failed open.
     */
    public boolean activate(long sourceID, PluginAddressingMode addressingMode, PluginInterfaceSource interfaceSource) throws PluginErrorException {
        return controller.activate(sourceID, addressingMode, interfaceSource);
    }

    /**
     * Called by the manager when the library reports a service stopped, with the library's role or
     * source already mapped to plugin enums.
     */
    public void notifyInterfaceDeactivated(long sourceID, PluginAddressingMode addressingMode, PluginInterfaceSource interfaceSource) {
        if (listener != null)
            listener.onInterfaceDeactivated(sourceID, addressingMode, interfaceSource);
    }

    public void notifyInterfaceActivated(long sourceID, PluginAddressingMode addressingMode, PluginInterfaceSource interfaceSource) {
        if (listener != null)
            listener.onInterfaceActivated(sourceID, addressingMode, interfaceSource);
    }

    /**
     * stopInterface maps onto InterfaceManager.stop; it is the only link to stop from this class.
     */
    public boolean stopInterface(long sourceID, PluginAddressingMode addressingMode, PluginInterfaceSource interfaceSource) {
        // Never throws: the manager turns init failures and library exceptions into false.
        return controller.stop(sourceID, addressingMode, interfaceSource);
    }

    /**
     * Both the BLE library and the HCE interface are released; the manager swallows failures from
     * each separately.
     */
    public void shutdown() {
        controller.release();
    }

    /**
     * The listener takes the context UUID before the source, the reverse of this method's
     * parameter order.
     */
    public void notifyError(OperationResult controllerError, PluginInterfaceSource interfaceSource, UUID context) {
        if (listener != null)
            listener.onError(controllerError, context, interfaceSource);
    }

    /**
     * Checking may start BLE or HCE as a side effect, because the manager tries to initialise the
     * interface first.
     */
    public boolean isActive(PluginInterfaceSource interfaceSource) {
        return controller.isActive(interfaceSource);
    }

    public void notifyReaderLost(PluginInterfaceSource interfaceSource, UUID context) {
        if (listener != null)
            listener.onReaderLost(context, interfaceSource);
    }

    /**
     * Accepts the advertisement only if every check passes; any exception, including an index
     * error from a too-short array or a failure inside the parser, lands in the empty catch and no
     * callback is made. For a connectable advertisement whose mode field holds the single byte
     * 0x01 and whose data field holds 4 bytes, the listener gets SLEEP mode with those 4 bytes.
     */
    public void parseAdvertisement(byte[] rawData, boolean connectable, long timestamp, int rssi, int txPower, UUID peerUuid, BluetoothDevice device, PluginInterfaceSource interfaceSource) {
        try {
            if (device != null) {
                AdvertisementParser advParser = new AdvertisementParser();
                ReaderAdvertisement.AdvertisingMode adMode;
                byte[] adData;
                if (connectable) {
                    // Payload starts with a zero byte, then a 1-byte mode field and a 1..8 byte data field
                    if (rawData[0] != 0x00) {
                        throw new Exception();
                    }
                    // The leading zero byte is stripped before parsing, so field 0 is the first
                    // field after it. An empty rawData fails at rawData[0] above.
                    advParser.parse(Arrays.copyOfRange(rawData, 1, rawData.length));
                    // A missing or malformed field raises an exception here or on the next call,
                    // which the outer catch absorbs.
                    AdvertisementField modeField = advParser.getField(0);
                    if (modeField.getLength() != 1) {
                        throw new Exception();
                    }
                    switch (modeField.getValue()[0]) {
                        case 0x00:
                            adMode = ReaderAdvertisement.AdvertisingMode.CONNECTABLE;
                            break;
                        case 0x01:
                            adMode = ReaderAdvertisement.AdvertisingMode.SLEEP;
                            break;
                        default:
                            throw new Exception();
                    }
                    AdvertisementField dataField = advParser.getField(1);
                    // Inclusive range 1..8: an empty data field or one of 9 or more bytes drops
                    // the whole advertisement.
                    if (dataField.getLength() > 8 || dataField.getLength() < 1) {
                        throw new Exception();
                    }
                    adData = dataField.getValue();
                } else {
                    // Non-connectable advertisements skip parsing entirely, so rawData is never
                    // read. They are reported as CONNECTABLE with empty data.
                    adMode = ReaderAdvertisement.AdvertisingMode.CONNECTABLE;
                    adData = new byte[0];
                }
                // rssi, txPower, timestamp and peerUuid pass through unchanged from the library
                // callback.
                ReaderAdvertisement material = new ReaderAdvertisement(adMode, adData, rssi, txPower, timestamp, peerUuid, device);
                if (listener != null)
                    listener.onCredential(interfaceSource, material);
            } else {
                // A null device is routed into the catch, so nothing is reported for it.
                throw new Exception();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The manager answers true for both BLE sources without further checks, so only HCE can
     * refuse.
     */
    public boolean isTransactionAllowed(long sourceID, PluginAddressingMode addressingMode, PluginInterfaceSource source) throws PluginErrorException {
        return controller.isTransactionAllowed(sourceID, addressingMode, source);
    }

    public boolean isReady() {
        return controller.isReady();
    }

    /**
     * powerLevel is passed on, but the manager's connectReader uses only the reader UUID.
     */
    public boolean connectReader(ReaderAdvertisement reader, int powerLevel) {
        return controller.connectReader(reader, powerLevel);
    }
}
