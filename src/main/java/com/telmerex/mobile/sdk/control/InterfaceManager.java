/*
 * Owns the BLE library wrapper and the HCE interface, creating each on first use. It translates
 * between the plugin enums (PluginInterfaceSource, PluginAddressingMode, PluginInterfaceState) and
 * the library enums (BleLibSource, BleLibRole, IdMode, BleLibStateCode). Requests from
 * CallbackDispatcher go down to the wrapper or to HCE. Library callbacks go up, either to
 * CommandExecutor for incoming data and finished sends or to CallbackDispatcher for state,
 * activation, reader loss, advertisements and errors. setHandlers must run before start or any BLE
 * call: BLE init reads the device id from the registry, and callbacks use the dispatcher and
 * executor.
 */
package com.telmerex.mobile.sdk.control;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.telmerex.mobile.sdk.ble.BleLibraryWrapper;
import com.telmerex.mobile.sdk.config.PluginAddressingMode;
import com.telmerex.mobile.sdk.config.PluginInterfaceState;
import com.telmerex.mobile.sdk.config.PluginErrorCode;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.hce.HceException;
import com.telmerex.mobile.sdk.hce.HceInterface;
import com.telmerex.mobile.sdk.blelib.BleErrorCode;
import com.telmerex.mobile.sdk.blelib.BleException;
import com.telmerex.mobile.sdk.blelib.BleLibCallback;
import com.telmerex.mobile.sdk.blelib.BleLibListener;
import com.telmerex.mobile.sdk.blelib.BleLibSource;
import com.telmerex.mobile.sdk.blelib.BleLibStateCode;
import com.telmerex.mobile.sdk.blelib.BleLibRole;
import com.telmerex.mobile.sdk.model.ReaderAdvertisement;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.session.InterfaceRegistry;
import com.telmerex.mobile.sdk.session.PluginErrorException;
import com.telmerex.mobile.sdk.types.IdMode;
import com.telmerex.mobile.sdk.util.Base64Codec;

import java.util.UUID;

/**
 * Registered as the listener of both the BLE wrapper and the HCE interface. Many callbacks come in
 * two overloads, one keyed by BleLibSource and one by BleLibRole; both forms end in the same
 * dispatcher or executor call.
 */
public class InterfaceManager implements BleLibCallback, BleLibListener {

    private CallbackDispatcher callback;
    private InterfaceRegistry registry;
    private BleLibraryWrapper bleInterface;
    private CommandExecutor commandExecutor;
    private HceInterface hceInterface;
    /**
     * Each flag turns true only after its init finishes without an exception. It stays false on
     * failure, so the next entry point that calls init tries again.
     */
    private boolean bleStarted = false;
    private boolean hceStarted = false;
    private final Context context;

    public InterfaceManager(Context context) {
        this.context = context;
    }

    public void setHandlers(CallbackDispatcher callback, CommandExecutor executor, InterfaceRegistry registry) {
        this.callback = callback;
        this.commandExecutor = executor;
        this.registry = registry;
    }

    /**
     * BLE and HCE init each catch their own exceptions, so a BLE failure does not stop HCE from
     * starting.
     */
    public void start() {
        this.initBle();
        this.initHce();
    }

    /**
     * Does nothing once started. After a failure hceInterface may already hold the new instance,
     * but hceStarted stays false, so later calls build another one.
     */
    private void initHce() {
        try {
            if (!hceStarted) {
                hceInterface = new HceInterface(context);
                hceInterface.setListener(this);
                hceInterface.start();
                hceStarted = true;
            }
        } catch (Exception e) {
            hceStarted = false;
        }
    }

    /**
     * Has the side effect of initialising BLE. Returns true only if init succeeded and the wrapper
     * reports ready; HCE state plays no part.
     */
    public boolean isReady() {
        this.initBle();
        return bleStarted && bleInterface.isReady();
    }

    /**
     * Requires setHandlers to have run first: registry is dereferenced here, and a null registry
     * lands in the catch, leaving BLE unstarted.
     */
    private void initBle() {
        try {
            if (!bleStarted) {
                this.bleInterface = new BleLibraryWrapper();
                this.bleInterface.initialize(context, this, registry.getDeviceId());
                bleStarted = true;
            }
        } catch (Exception e) {
            bleStarted = false;
        }
    }

    /**
     * Each interface is stopped in its own try block, so a BLE failure still lets HCE be released.
     * bleStarted and hceStarted are left unchanged here.
     */
    public void release() {
        try {
            if (this.bleInterface != null)
                this.bleInterface.stopLib();
        } catch (Exception ignored) {
        }
        try {
            if (this.hceInterface != null)
                this.hceInterface.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * The addressing mode is mapped first, with Unknown going out as MobileAppIdMode. BLE sources
     * throw on failure: init failure and non-overload library errors become
     * ACTIVATE_INTERFACE_ERROR, and InterfaceOverload becomes INTERFACE_OVERLOAD. HCE never
     * throws; it returns false instead. UNKNOWN falls through to false.
     */
    public boolean activate(long sourceID, PluginAddressingMode addressingMode, PluginInterfaceSource interfaceSource) throws PluginErrorException {
        IdMode cmd = mapIdModeToLib(addressingMode);
        switch (interfaceSource) {
            case BLE_CENTRAL:
                this.initBle();
                if (!bleStarted)
                    throw new PluginErrorException(PluginErrorCode.ACTIVATE_INTERFACE_ERROR, "Unable to init BLE interface");
                try {
                    // The BleLibRole passed to openService selects which BLE side is opened. The
                    // peripheral case below differs only in this role and in its messages.
                    return bleInterface.openService(sourceID, BleLibRole.BLE_Central, cmd);
                } catch (BleException e) {
                    if (e.getErrorCode() == BleErrorCode.InterfaceOverload)
                        throw new PluginErrorException(PluginErrorCode.INTERFACE_OVERLOAD, "BLE Central interface is started too frequently");
                    else
                        throw new PluginErrorException(PluginErrorCode.ACTIVATE_INTERFACE_ERROR, "Activation on BLE Central interface failed");
                }
            case BLE_PERIPHERAL:
                this.initBle();
                if (!bleStarted)
                    throw new PluginErrorException(PluginErrorCode.ACTIVATE_INTERFACE_ERROR, "Unable to init BLE interface");
                try {
                    return bleInterface.openService(sourceID, BleLibRole.BLE_Peripheral, cmd);
                } catch (BleException e) {
                    if (e.getErrorCode() == BleErrorCode.InterfaceOverload)
                        throw new PluginErrorException(PluginErrorCode.INTERFACE_OVERLOAD, "BLE Peripheral interface is started too frequently");
                    else
                        throw (new PluginErrorException(PluginErrorCode.ACTIVATE_INTERFACE_ERROR, "Activation on BLE Peripheral interface failed"));
                }
            // An HceException is swallowed and control falls out of the switch to the final return
            // false.
            case HCE:
                this.initHce();
                if (!hceStarted)
                    return false;
                try {
                    return hceInterface.activate(sourceID, cmd);
                } catch (HceException ignored) {
                }
        }
        return false;
    }

    /**
     * Never throws. A failed init or a library exception gives false, and UNKNOWN matches no case.
     */
    public boolean stop(long sourceID, PluginAddressingMode addressingMode, PluginInterfaceSource interfaceSource) {
        IdMode cmd = mapIdModeToLib(addressingMode);
        switch (interfaceSource) {
            case BLE_CENTRAL:
                this.initBle();
                if (!bleStarted)
                    return false;
                try {
                    return bleInterface.closeService(sourceID, BleLibRole.BLE_Central, cmd);
                } catch (BleException ignored) {
                }
                // The break is reached only after closeService threw, and it leads to return
                // false.
                break;
            case BLE_PERIPHERAL:
                this.initBle();
                if (!bleStarted)
                    return false;
                try {
                    return bleInterface.closeService(sourceID, BleLibRole.BLE_Peripheral, cmd);
                } catch (BleException ignored) {
                }
                break;
            case HCE:
                this.initHce();
                if (!hceStarted)
                    return false;
                try {
                    return hceInterface.stop(sourceID, cmd);
                } catch (HceException ignored) {
                }
        }
        return false;
    }

    /**
     * BLE sources ask the wrapper for the state of their role. HCE uses the interface's isReady.
     * Each branch first tries to initialise its interface.
     */
    public boolean isActive(PluginInterfaceSource interfaceSource) {
        switch (interfaceSource) {
            case BLE_CENTRAL:
                this.initBle();
                if (!bleStarted)
                    return false;
                return bleInterface.checkState(BleLibRole.BLE_Central);
            case BLE_PERIPHERAL:
                this.initBle();
                if (!bleStarted)
                    return false;
                return bleInterface.checkState(BleLibRole.BLE_Peripheral);
            case HCE:
                this.initHce();
                if (!hceStarted)
                    return false;
                return hceInterface.isReady();
        }
        return false;
    }

    /**
     * Only HCE can be suspended; both BLE sources and UNKNOWN return false. Unlike activate and
     * stop, this method does not attempt init first.
     */
    public boolean suspend(long sourceID, PluginAddressingMode addressingMode, PluginInterfaceSource interfaceSource) {
        IdMode cmd = mapIdModeToLib(addressingMode);
        switch (interfaceSource) {
            case HCE:
                if (!hceStarted)
                    return false;
                try {
                    return hceInterface.suspend(sourceID, cmd);
                } catch (HceException ignored) {
                }
        }
        return false;
    }

    @Override
    public void onDataReceived(BleLibSource source, long sourceID, IdMode command, byte[] data, UUID peerUuid) {
        PluginInterfaceSource interfaceSource = mapSourceType(source);
        PluginAddressingMode addressingMode = mapIdModeFromLib(command);
        commandExecutor.processCommand(sourceID, addressingMode, interfaceSource, peerUuid, data);
    }

    @Override
    public void onServiceStopped(BleLibRole state, long handle, IdMode command) {
        PluginInterfaceSource interfaceSource = mapInterfaceType(state);
        PluginAddressingMode addressingMode = mapIdModeFromLib(command);
        callback.notifyInterfaceDeactivated(handle, addressingMode, interfaceSource);
    }

    @Override
    public void onServiceStopped(BleLibSource source, long sourceID, IdMode command) {
        PluginInterfaceSource interfaceSource = mapSourceType(source);
        PluginAddressingMode addressingMode = mapIdModeFromLib(command);
        callback.notifyInterfaceDeactivated(sourceID, addressingMode, interfaceSource);
    }

    @Override
    public void onReaderConnected(UUID peerUuid, BleLibRole bleState) {
    }

    @Override
    public byte[] exchangeData(BleLibRole state, long sourceID, IdMode command, byte[] data, UUID peerUuid) throws BleException {
        PluginInterfaceSource interfaceSource = mapInterfaceType(state);
        PluginAddressingMode addressingMode = mapIdModeFromLib(command);
        return commandExecutor.processCommand(sourceID, addressingMode, interfaceSource, peerUuid, data);
    }

    /**
     * Both BLE sources are allowed without any init or check. HCE is asked through checkAccess: a
     * failed HCE init throws ACTIVATE_INTERFACE_ERROR, and an HceException gives false.
     */
    public boolean isTransactionAllowed(long sourceID, PluginAddressingMode addressingMode, PluginInterfaceSource source) throws PluginErrorException {
        IdMode cmd = mapIdModeToLib(addressingMode);
        switch (source) {
            case BLE_CENTRAL:
            case BLE_PERIPHERAL:
                return true;
            case HCE:
                this.initHce();
                if (!hceStarted)
                    throw new PluginErrorException(PluginErrorCode.ACTIVATE_INTERFACE_ERROR, "Unable to init NFC-HCE interface");
                try {
                    return hceInterface.checkAccess(sourceID, cmd);
                } catch (HceException ignored) {
                }
        }
        return false;
    }

    @Override
    public void onServiceReady(BleLibSource source, long sourceID, IdMode command) {
        PluginInterfaceSource interfaceSource = mapSourceType(source);
        PluginAddressingMode addressingMode = mapIdModeFromLib(command);
        callback.notifyInterfaceActivated(sourceID, addressingMode, interfaceSource);
    }

    @Override
    public void onDataSent(BleLibRole state, long sourceID, IdMode command, byte[] data, UUID peerUuid) {
        PluginInterfaceSource interfaceSource = mapInterfaceType(state);
        PluginAddressingMode addressingMode = mapIdModeFromLib(command);
        commandExecutor.finishSession(sourceID, addressingMode, interfaceSource, peerUuid, data);
    }

    @Override
    public void onReaderLost(UUID peerUuid, BleLibRole interfaceType) {
        PluginInterfaceSource interfaceSource = mapInterfaceType(interfaceType);
        // The loss is reported only when the registry ends the session of this source and reader
        // UUID.
        if (registry.deactivateContext(interfaceSource, peerUuid)) {
            callback.notifyReaderLost(interfaceSource, peerUuid);
        }
    }

    /**
     * powerLevel is not used; only the reader's UUID reaches the wrapper. initBle is not called
     * here and only BleException is caught, so BLE must already be initialised.
     */
    public boolean connectReader(ReaderAdvertisement reader, int powerLevel) {
        try {
            return bleInterface.connectReader(reader.getReaderUuid());
        } catch (BleException ignored) {
        }
        return false;
    }

    /**
     * Same as connectReader, but takes the peer UUID directly. It returns false when the wrapper
     * throws BleException.
     */
    public boolean connect(UUID peerUuid) {
        try {
            return bleInterface.connectReader(peerUuid);
        } catch (BleException ignored) {
        }
        return false;
    }

    /**
     * Only HCE sends anything here, and only once started; the answer then goes out with
     * hceInterface.send and data is handed to commandExecutor.finishSession.
     */
    public void transmit(PluginInterfaceSource interfaceSource, long sourceID, PluginAddressingMode addressingMode, UUID messageUUID, byte[] data) {
        boolean syncRequired = false;
        IdMode cmd = mapIdModeToLib(addressingMode);
        if (interfaceSource == PluginInterfaceSource.HCE) {
            // syncRequired mirrors hceStarted, so finishSession runs only when the HCE send was
            // attempted. BLE and UNKNOWN sources send nothing and finish nothing. messageUUID is
            // handed on as the peer UUID.
            syncRequired = hceStarted;
            if (syncRequired)
                hceInterface.send(sourceID, cmd, data);
        }

        if (syncRequired)
            commandExecutor.finishSession(sourceID, addressingMode, interfaceSource, messageUUID, data);
    }

    @Override
    public void onInterfaceStateChanged(BleLibSource source, BleLibStateCode code) {
        PluginInterfaceSource interfaceSource = mapSourceType(source);
        PluginInterfaceState interfaceState = mapInterfaceState(code);
        callback.notifyInterfaceState(interfaceSource, interfaceState);
    }

    @Override
    public boolean isSessionOpen(BleLibSource source, long sourceID, IdMode command, UUID peerUuid) {
        PluginInterfaceSource interfaceSource = mapSourceType(source);
        PluginAddressingMode addressingMode = mapIdModeFromLib(command);
        return commandExecutor.hasSession(sourceID, addressingMode, interfaceSource, peerUuid);
    }

    @Override
    public void onDataSent(BleLibSource source, long sourceID, IdMode command, byte[] data, UUID peerUuid) {
        PluginInterfaceSource interfaceSource = mapSourceType(source);
        PluginAddressingMode addressingMode = mapIdModeFromLib(command);
        commandExecutor.finishSession(sourceID, addressingMode, interfaceSource, peerUuid, data);
    }

    @Override
    public void onReaderLost(BleLibSource source, UUID peerUuid) {
        PluginInterfaceSource interfaceSource = mapSourceType(source);
        if (registry.deactivateContext(interfaceSource, peerUuid))
            callback.notifyReaderLost(interfaceSource, peerUuid);
    }

    @Override
    public void onInterfaceStateChanged(BleLibRole interfaceType, BleLibStateCode code) {
        PluginInterfaceSource interfaceSource = mapInterfaceType(interfaceType);
        PluginInterfaceState interfaceState = mapInterfaceState(code);
        callback.notifyInterfaceState(interfaceSource, interfaceState);
    }

    @Override
    public void onServiceReady(BleLibRole interfaceType, long sourceID, IdMode mode) {
        PluginInterfaceSource interfaceSource = mapInterfaceType(interfaceType);
        PluginAddressingMode addressingMode = mapIdModeFromLib(mode);
        callback.notifyInterfaceActivated(sourceID, addressingMode, interfaceSource);
    }

    @Override
    public void onAdvertisementReceived(BleLibRole interfaceType, byte[] data, boolean connectable, long timestamp, int rssi, int txPower, UUID peerUuid, BluetoothDevice device) {
        PluginInterfaceSource interfaceSource = mapInterfaceType(interfaceType);
        callback.parseAdvertisement(data, connectable, timestamp, rssi, txPower, peerUuid, device, interfaceSource);
    }

    @Override
    public void onConnectionFailed(BleErrorCode error, String descr, UUID peerUuid, BleLibRole interfaceType) {
        PluginInterfaceSource interfaceSource = mapInterfaceType(interfaceType);
        // Timeout and AbortedByApp keep the library's description. Any other code becomes
        // GENERAL_ERROR and descr is dropped.
        OperationResult se = error == BleErrorCode.Timeout ? Base64Codec.createError(PluginErrorCode.CONNECTION_FAILED_TIMEOUT, descr) : error == BleErrorCode.AbortedByApp ? Base64Codec.createError(PluginErrorCode.CONNECTION_FAILED_ABORTED_BY_APP, descr) : Base64Codec.createError(PluginErrorCode.GENERAL_ERROR);
        // The peer UUID becomes the error's context so the listener can tell which reader failed.
        callback.notifyError(se, interfaceSource, peerUuid);
    }

    /**
     * LibSourceBle always maps to BLE_PERIPHERAL, never to BLE_CENTRAL. Any value not listed falls
     * through to UNKNOWN.
     */
    private PluginInterfaceSource mapSourceType(BleLibSource source) {
        switch (source) {
            case LibSourceBle:
                return PluginInterfaceSource.BLE_PERIPHERAL;
            case LibSourceHce:
                return PluginInterfaceSource.HCE;
        }
        return PluginInterfaceSource.UNKNOWN;
    }

    /**
     * NFC_HCE maps to HCE, so role-keyed callbacks can report HCE as well as either BLE side.
     * Unlisted roles give UNKNOWN.
     */
    private PluginInterfaceSource mapInterfaceType(BleLibRole state) {
        switch (state) {
            case BLE_Peripheral:
                return PluginInterfaceSource.BLE_PERIPHERAL;
            case BLE_Central:
                return PluginInterfaceSource.BLE_CENTRAL;
            case NFC_HCE:
                return PluginInterfaceSource.HCE;
        }
        return PluginInterfaceSource.UNKNOWN;
    }

    /**
     * Each library state maps one-to-one to the plugin state of the same name. Any code not listed
     * falls back to InterfaceStateUnknown.
     */
    private PluginInterfaceState mapInterfaceState(BleLibStateCode code) {
        switch (code) {
            case LibStateUnknown:
                return PluginInterfaceState.InterfaceStateUnknown;
            case LibStateInitDone:
                return PluginInterfaceState.InterfaceStateInitDone;
            case LibStateDisabled:
                return PluginInterfaceState.InterfaceStateDisabled;
            case LibStateEnabled:
                return PluginInterfaceState.InterfaceStateEnabled;
            case LibStateDisconnected:
                return PluginInterfaceState.InterfaceStateDisconnected;
            case LibStateConnected:
                return PluginInterfaceState.InterfaceStateConnected;
            case LibStateErrorNotActivated:
                return PluginInterfaceState.InterfaceStateErrorNotActivated;
            case LibStateErrorNotSupported:
                return PluginInterfaceState.InterfaceStateErrorNotSupported;
            case LibStateErrorGeneral:
                return PluginInterfaceState.InterfaceStateErrorGeneral;
        }
        return PluginInterfaceState.InterfaceStateUnknown;
    }

    /**
     * Any IdMode other than the two named ones comes back as Unknown.
     */
    private PluginAddressingMode mapIdModeFromLib(IdMode cmd) {
        switch (cmd) {
            case ProjectIdMode:
                return PluginAddressingMode.ProjectIdMode;
            case MobileAppIdMode:
                return PluginAddressingMode.MobileAppIdMode;
            default:
                return PluginAddressingMode.Unknown;
        }
    }

    /**
     * Mapping is not symmetric: Unknown goes out as MobileAppIdMode, but an unrecognized
     * IdMode comes back as Unknown.
     */
    private IdMode mapIdModeToLib(PluginAddressingMode addressingMode) {
        switch (addressingMode) {
            case ProjectIdMode:
                return IdMode.ProjectIdMode;
            case MobileAppIdMode:
                return IdMode.MobileAppIdMode;
            default:
                return IdMode.MobileAppIdMode;
        }
    }
}
