/*
 * Connects the Android Bluetooth stack to a BluetoothCallback. initialize builds a helper, a
 * service registry, a connection manager and peripheral and central controllers, and this class
 * then acts as the listener for all of them, turning their calls into callback events. Adapter
 * broadcasts update a cached adapter state, which opens or releases the helper's GATT server and
 * resumes or stops services. Opening and closing services goes through the registry, and each role
 * advertises or scans according to whether it still has enabled services. GATT reads and writes
 * are matched to a service by the connection's service id, and writes are collected in the
 * connection's DualBuffer and answered through onServiceRequest. initialize must run first,
 * because the other methods use the fields it sets without null checks.
 */
package com.telmerex.mobile.sdk.ble2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.telmerex.mobile.sdk.blelib.BleErrorCode;
import com.telmerex.mobile.sdk.blelib.BleException;
import com.telmerex.mobile.sdk.blelib.BleLibRole;
import com.telmerex.mobile.sdk.connection.ConnectionListener;
import com.telmerex.mobile.sdk.connection.ConnectionManager;
import com.telmerex.mobile.sdk.controller.CentralController;
import com.telmerex.mobile.sdk.controller.AdvertisingListener;
import com.telmerex.mobile.sdk.controller.ScanListener;
import com.telmerex.mobile.sdk.controller.PeripheralController;
import com.telmerex.mobile.sdk.helper.BleHelper;
import com.telmerex.mobile.sdk.helper.GattServerListener;
import com.telmerex.mobile.sdk.bluetooth.BluetoothReader;
import com.telmerex.mobile.sdk.bluetooth.DualBuffer;
import com.telmerex.mobile.sdk.bluetooth2.BleService;
import com.telmerex.mobile.sdk.bluetooth2.ServiceRegistry;
import com.telmerex.mobile.sdk.gatt.ServiceState;
import com.telmerex.mobile.sdk.state.AdapterState;
import com.telmerex.mobile.sdk.state.BleErrorType;
import com.telmerex.mobile.sdk.state.BleEvent;
import com.telmerex.mobile.sdk.types.IdMode;

import java.util.UUID;

public class BluetoothController
    implements GattServerListener, ConnectionListener, AdvertisingListener, ScanListener {
    private Context context;
    private BluetoothCallback listener;
    private boolean legacyMode;
    private int connectionLimit;
    private UUID centralUuid;
    private UUID pairingUuid;
    private UUID peripheralUuid;
    private boolean supported;
    private int lastState;
    /**
     * The adapter state after mapping; only On counts as "adapter on" for starting services and
     * for enabling new ones.
     */
    private AdapterState adapterState;
    private ConnectionManager deviceManager;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BleHelper bleHelper;
    private ServiceRegistry serviceRegistry;
    private PeripheralController peripheralController;
    private CentralController centralController;
    /**
     * Registered at the end of initialize. It forwards only ACTION_STATE_CHANGED, and null intents
     * and null actions are ignored. The new state is read from the adapter, not from the intent
     * extras.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ((action != null) && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    onAdapterStateChanged();
                }
            }
        }
    };

    private void onAdapterStateChanged() {
        // Repeated identical states are dropped, so two STATE_ON broadcasts in a row open the
        // server and resume services only once.
        int state = bluetoothAdapter.getState();
        if (state == lastState) {
            return;
        }
        lastState = state;
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                // The state must be applied before startIfEnabled, because startIfEnabled checks
                // isAdapterOn, which reads the adapterState set here.
                applyAdapterState(AdapterState.On);
                startIfEnabled();
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                applyAdapterState(AdapterState.TurningOn);
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                applyAdapterState(AdapterState.TurningOff);
                break;
            case BluetoothAdapter.STATE_OFF:
                // Services are released and advertising and scanning are updated before
                // applyAdapterState(Off) releases the helper. updateService does nothing once the
                // helper is no longer ready.
                resetServices();
                applyAdapterState(AdapterState.Off);
                break;
            default:
                applyAdapterState(AdapterState.Unknown);
                break;
        }
    }

    public boolean isSupported() {
        return supported;
    }

    public void stop() {
        stopServices();
    }

    /**
     * The key is passed unchanged to the ConnectionManager. The UUIDs are created first because
     * the controllers take them. The helper is initialized before the registry and connection
     * manager that receive it. Any exception, including the BleException for a missing
     * BluetoothManager, is rethrown as a GeneralError BleException. The receiver is registered
     * only when setup succeeds. The connection limit is fixed at 3 and goes only to the peripheral
     * controller.
     */
    public void initialize(Context c, BluetoothCallback lst, byte[] key, boolean legacy) throws BleException {
        context = c;
        listener = lst;
        legacyMode = legacy;
        // Integer.MAX_VALUE matches no adapter state, so the first state read is always processed.
        lastState = Integer.MAX_VALUE;
        adapterState = AdapterState.Unknown;
        connectionLimit = 3;
        try {
            createUuids();
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                throw new BleException(BleErrorCode.GeneralError, "No Bluetooth Support found");
            }
            bleHelper = new BleHelper();
            bleHelper.initialize(context, bluetoothManager, this);
            bluetoothAdapter = bluetoothManager.getAdapter();
            serviceRegistry = new ServiceRegistry(this, bleHelper);
            deviceManager = new ConnectionManager(bleHelper, key, this);
            peripheralController = new PeripheralController();
            peripheralController.initialize(
                bluetoothAdapter,
                this,
                legacyMode,
                peripheralUuid,
                connectionLimit
            );
            centralController = new CentralController();
            centralController.initialize(bluetoothAdapter, this, legacyMode, pairingUuid, centralUuid);
            supported = hasBleSupport();
            // A NotSupported event can be followed straight away by the events for Off or for the
            // current state.
            if (!supported) {
                applyAdapterState(AdapterState.NotSupported);
            }
            // In legacy mode the adapter is reported Off without reading its real state. Otherwise
            // the current state is handled at once, as if a broadcast had arrived.
            if (legacyMode) {
                applyAdapterState(AdapterState.Off);
            } else {
                onAdapterStateChanged();
            }
        } catch (Exception e) {
            throw new BleException(BleErrorCode.GeneralError, e);
        }
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, intentFilter);
    }

    @Override
    public void onAdvertisingChanged(boolean advertising) {
        // True maps to Advertising and false maps to GeneralError, both on the peripheral role.
        notifyStatus(BleLibRole.BLE_Peripheral, advertising ? BleEvent.Advertising : BleEvent.GeneralError);
    }

    @Override
    public void onCentralIdle(boolean idle) {
        // The pending connection attempt is aborted whether idle is true or false.
        deviceManager.abortConnection();
        notifyStatus(BleLibRole.BLE_Central, idle ? BleEvent.Idle : BleEvent.GeneralError);
    }

    @Override
    public void onConnectionStarted(BluetoothReader conn) {
        listener.onDeviceConnected(conn.getReaderUuid(), conn.getRole());
    }

    /**
     * Returns false when support is missing or the role is neither peripheral nor central;
     * otherwise the matching controller gives the answer.
     */
    public boolean isTransportActive(BleLibRole state) {
        if (!supported) {
            return false;
        }
        switch (state) {
            case BLE_Peripheral:
                return peripheralController.isActive();
            case BLE_Central:
                return centralController.isActive();
            default:
                return false;
        }
    }

    /**
     * Used when the adapter turns off. The registry releases its enabled services instead of
     * disabling them all, which is what stopServices does.
     */
    private void resetServices() {
        serviceRegistry.releaseEnabledServices();
        updateService(BleLibRole.BLE_Peripheral);
        updateService(BleLibRole.BLE_Central);
    }

    private void stopServices() {
        serviceRegistry.disableAll();
        updateService(BleLibRole.BLE_Peripheral);
        updateService(BleLibRole.BLE_Central);
    }

    /**
     * Builds a BleService from the code, role and protocol; the result comes from activateService.
     * closeService below works the same way for deactivation.
     */
    public boolean openService(long serviceCode, BleLibRole state, IdMode protocol) throws BleException {
        return activateService(new BleService(serviceCode, state, protocol));
    }

    public boolean closeService(long serviceCode, BleLibRole state, IdMode protocol) {
        return deactivateService(new BleService(serviceCode, state, protocol));
    }

    /**
     * Delegates to connectReader on the device manager; its result is the answer.
     */
    public boolean connectReader(UUID deviceId) {
        return deviceManager.connectReader(deviceId);
    }

    @Override
    public BluetoothReader findSession(BluetoothDevice device) {
        return deviceManager.getConnection(device);
    }

    public boolean onLinkStateChanged(BluetoothDevice device, int remoteState) {
        return deviceManager.onLinkStateChanged(device, remoteState);
    }

    private boolean hasBleSupport() {
        // When the system feature is missing, support is still reported if a BluetoothManager
        // exists or legacy mode is set.
        boolean supported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (!supported) {
            if (bluetoothManager != null) {
                supported = true;
            }
            if (legacyMode) {
                supported = true;
            }
        }
        return supported;
    }

    private void createUuids() {
        // The central and peripheral UUIDs both use service code 0 and ProjectIdMode, and differ
        // only in role.
        centralUuid = BleService.buildUuid(0L, BleLibRole.BLE_Central, IdMode.ProjectIdMode);
        // Unlike the other two UUIDs this one comes from a 16-bit id rather than a BleService.
        pairingUuid = uuidFromShortId(64791);
        peripheralUuid = BleService.buildUuid(0L, BleLibRole.BLE_Peripheral, IdMode.ProjectIdMode);
    }

    private void applyAdapterState(AdapterState state) {
        adapterState = state;
        // evt stays Unknown for the transitional and Unknown states, so those send no
        // notification. Every other state sends the same event to both roles.
        BleEvent evt = BleEvent.Unknown;
        switch (adapterState) {
            case TurningOn:
            case TurningOff:
            case Unknown:
                break;
            case On:
                // An adapter that is On can still be reported NotSupported when the helper's
                // GATT server cannot be opened.
                if (bleHelper.openServer()) {
                    evt = BleEvent.InitDone;
                } else {
                    evt = BleEvent.NotSupported;
                }
                break;
            case Off:
                // Releasing the helper means updateService and startIfEnabled return early until
                // the helper is ready again.
                bleHelper.release();
                evt = BleEvent.NotActivated;
                break;
            case NotSupported:
                evt = BleEvent.NotSupported;
                break;
            case NotAuthorized:
                evt = BleEvent.NotAuthorized;
                break;
        }
        if (evt != BleEvent.Unknown) {
            notifyStatus(BleLibRole.BLE_Peripheral, evt);
            notifyStatus(BleLibRole.BLE_Central, evt);
        }
    }

    private void notifyStatus(BleLibRole state, BleEvent event) {
        listener.onStatusChanged(state, event);
    }

    private boolean isAdapterOn() {
        return adapterState == AdapterState.On;
    }

    /**
     * Pending services are resumed only when both conditions hold: the adapter is On and the
     * helper is ready.
     */
    private void startIfEnabled() {
        if (!isAdapterOn()) {
            return;
        }
        if (!bleHelper.isReady()) {
            return;
        }
        serviceRegistry.resumePending();
    }

    // Starts or stops advertising/scanning for the role depending on whether it still has active services.
    private void updateService(BleLibRole state) {
        if (!bleHelper.isReady()) {
            return;
        }
        if (serviceRegistry.isEnabledFor(state)) {
            if (state == BleLibRole.BLE_Peripheral) {
                peripheralController.startAdvertising();
            } else if (state == BleLibRole.BLE_Central) {
                centralController.startScanning();
            }
        } else {
            if (state == BleLibRole.BLE_Peripheral) {
                peripheralController.stopAdvertising();
            } else if (state == BleLibRole.BLE_Central) {
                centralController.stopScanning();
            }
        }
    }

    /**
     * The registry is told whether the adapter is on; services held back here are later resumed by
     * startIfEnabled through resumePending. Only central services check for a busy controller, and
     * they throw InterfaceOverload. Advertising and scanning are not updated here; that happens in
     * onGattServiceRegistered.
     */
    private boolean activateService(BleService s) throws BleException {
        boolean active = isAdapterOn();
        if (s.getInterface() == BleLibRole.BLE_Central) {
            if (centralController.isBusy()) {
                throw new BleException(BleErrorCode.InterfaceOverload);
            }
        }
        return serviceRegistry.enableService(s, active);
    }

    /**
     * Returns false without touching the controllers when the registry disables nothing. Otherwise
     * the role is updated, so closing its last service stops advertising or scanning.
     */
    private boolean deactivateService(BleService s) {
        if (!serviceRegistry.disableService(s)) {
            return false;
        }
        updateService(s.getInterface());
        return true;
    }

    @Override
    public void onPeripheralIdle() {
        notifyStatus(BleLibRole.BLE_Peripheral, BleEvent.Idle);
    }

    @Override
    public void onScanStarted(boolean started) {
        notifyStatus(BleLibRole.BLE_Central, started ? BleEvent.Scanning : BleEvent.GeneralError);
    }

    @Override
    public void onDeviceScanned(BluetoothDevice device, boolean connectable, SparseArray<byte[]> data, int rssi, int txPower, long time) {
        // Every scanned device gets a central-role connection from the manager; when none is
        // returned, the result is dropped. Devices that are already active are verified instead of
        // being reported as scan results.
        BluetoothReader conn = deviceManager.createConnection(device, BleLibRole.BLE_Central);
        if (conn == null) {
            return;
        }
        if (!deviceManager.isActiveDevice(device)) {
            listener.onScanResult(
                conn.getRole(),
                data,
                connectable,
                time,
                rssi,
                txPower,
                conn.getReaderUuid(),
                device
            );
        } else {
            deviceManager.verifyActiveDevice(device);
        }
    }

    @Override
    public void onConnectionFailed(BluetoothReader conn, BleErrorType error, String message) {
        // Reported with the central role, whatever role the connection holds.
        listener.onDeviceError(conn.getReaderUuid(), BleLibRole.BLE_Central, error, message);
    }

    @Override
    public void onMtuChanged(BluetoothDevice device, int mtu) {
        // The MTU becomes the connection's packet size, which later limits the chunk returned by
        // readData.
        BluetoothReader connection = deviceManager.getConnection(device);
        if (connection == null) {
            return;
        }
        connection.setPacketSize(mtu);
    }

    @Override
    public void onGattServiceRegistered(UUID serviceId, boolean registered) {
        BleService service = serviceRegistry.getServiceByUuid(serviceId);
        // An unknown service id always reports registered as false, which also keeps the null
        // service from being dereferenced below.
        if (service == null) {
            registered = false;
        }
        // The Enabled state is set before the listener is told, so writeData and readData accept
        // the service from then on. Advertising or scanning for its role is updated after the
        // callback.
        if (registered) {
            service.setState(ServiceState.Enabled);
        }
        listener.onServiceRegistered(service, registered);
        if (registered) {
            updateService(service.getInterface());
        }
    }

    /**
     * Forwards only the service; the unregistered flag is not used.
     */
    public void onGattServiceStopped(BleService serv, boolean unregistered) {
        listener.onServiceStopped(serv);
    }

    @Override
    public boolean writeData(BluetoothReader conn, int offset, byte[] data, boolean complete) {
        try {
            BleService serv = serviceRegistry.getServiceByUuid(conn.getServiceId());
            if (serv == null) {
                return false;
            }
            // Data is exchanged only for services whose GATT registration is enabled; other services
            // get false.
            if (serv.getState() != ServiceState.Enabled) {
                return false;
            }
            conn.setRole(serv.getInterface());
            DualBuffer buffer = conn.getBuffer();
            if ((data != null) && !buffer.writeOut(offset, data)) {
                return false;
            }
            if (complete) {
                byte[] response = listener.onServiceRequest(serv, buffer.getOutgoing(), conn.getReaderUuid());
                if (response == null) {
                    return false;
                }
                if (!buffer.addIncoming(response)) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public byte[] readData(BluetoothReader conn, int offset) {
        try {
            BleService serv = serviceRegistry.getServiceByUuid(conn.getServiceId());
            if (serv == null) {
                return null;
            }
            if (serv.getState() != ServiceState.Enabled) {
                return null;
            }
            // Returns whatever peekIn gives for this offset and the packet size set by
            // onMtuChanged. A missing or non-enabled service, or any exception, gives null.
            return conn.getBuffer().peekIn(offset, conn.getPacketSize());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onDataReceived(BluetoothReader conn) {
        // Only a missing service stops delivery here; unlike readData and writeData, the service
        // state is not checked.
        BleService serv = serviceRegistry.getServiceByUuid(conn.getServiceId());
        if (serv == null) {
            return;
        }
        // The incoming bytes are taken before the buffer is cleared, and the callback runs
        // afterwards with the taken array.
        byte[] inBytes = conn.getBuffer().getIncoming();
        conn.getBuffer().clearIn();
        listener.onServiceData(serv, inBytes, conn.getReaderUuid());
    }

    @Override
    public void onConnectionClosed(BluetoothReader conn) {
        // The role comes from the connection, which writeData may have set from the service's
        // role.
        listener.onDeviceDisconnected(conn.getReaderUuid(), conn.getRole());
    }

    // Expands a 16-bit id into a UUID based on the Bluetooth base UUID.
    private UUID uuidFromShortId(int id) {
        try {
            // Only the low 16 bits are kept and padded to four hex digits. For example, 0x2A gives
            // "0000002A-0000-1000-8000-00805F9B34FB", and 0x1180F is cut to 180F. A parse failure
            // returns null.
            String longId = String.format("0000%04X-0000-1000-8000-00805F9B34FB", id & 0xFFFF);
            return UUID.fromString(longId);
        } catch (Exception e) {
            return null;
        }
    }
}
