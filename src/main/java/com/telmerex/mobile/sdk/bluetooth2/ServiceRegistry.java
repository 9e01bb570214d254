package com.telmerex.mobile.sdk.bluetooth2;

import com.telmerex.mobile.sdk.blelib.BleState;
import com.telmerex.mobile.sdk.gatt.ServiceState;
import com.telmerex.mobile.sdk.listener.ServiceListener;
import com.telmerex.mobile.sdk.server.GattServiceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Holds the enabled frames under one lock, unique by BleFrame.equals. Several entries can still
 * share a UUID, and the authorized flag marks which entry owns that UUID's GATT registration.
 */
public class ServiceRegistry {

    private final ServiceListener callback;

    private final GattServiceManager serviceManager;
    private final Object lock = new Object();
    private final List<BleFrame> services = new ArrayList(10);

    public ServiceRegistry(ServiceListener listener, GattServiceManager serviceManager) {
        this.callback = listener;
        this.serviceManager = serviceManager;
    }

    private void removeService(BleFrame bleFrame) {
        synchronized (this.lock) {
            this.services.remove(bleFrame);
        }
    }

    /**
     * Returns true only when Bluetooth is on and the frame was newly added. With Bluetooth off,
     * the frame is still kept as PreEnabled_No_BLE for resumePending. A duplicate returns false
     * and its state is left unchanged.
     */
    public boolean enableService(BleFrame bleFrame, boolean bluetoothEnabled) {
        if (!bluetoothEnabled) {
            if (!addService(bleFrame)) {
                return false;
            }
            bleFrame.setState(ServiceState.PreEnabled_No_BLE);
            return false;
        } else if (!addService(bleFrame)) {
            return false;
        } else {
            bleFrame.setState(ServiceState.PreEnabled);
            // If an entry with this UUID already owns the registration, only the subscription is
            // reported. Otherwise this frame takes ownership before it registers.
            synchronized (this.lock) {
                if (isAuthorizedFor(bleFrame.getUuid())) {
                    this.callback.onSubscriptionChanged(bleFrame.getUuid(), true);
                } else {
                    bleFrame.setAuthorized(true);
                    // A failed registration is reported as a lost subscription.
                    if (!this.serviceManager.registerService(bleFrame)) {
                        this.callback.onSubscriptionChanged(bleFrame.getUuid(), false);
                    }
                }
            }
            return true;
        }
    }

    public void disableAll() {
        synchronized (this.lock) {
            // Works on a copy because disableService removes entries from the list. The nested
            // locking is fine because Java monitors are reentrant.
            ArrayList arrayList = new ArrayList(10);
            arrayList.addAll(this.services);
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                disableService((BleFrame) it.next());
            }
        }
    }

    /**
     * Moves Enabled frames back to PreEnabled_No_BLE so that resumePending can register them
     * again.
     */
    public void releaseEnabledServices() {
        synchronized (this.lock) {
            for (BleFrame bleFrame : this.services) {
                if (bleFrame.getState() == ServiceState.Enabled) {
                    boolean unregisterService;
                    // Only the entry owning the UUID's registration unregisters it. The others
                    // report success without touching the manager.
                    if (bleFrame.isAuthorized()) {
                        unregisterService = this.serviceManager.unregisterService(bleFrame);
                        bleFrame.setAuthorized(false);
                    } else {
                        unregisterService = true;
                    }
                    bleFrame.setState(ServiceState.PreEnabled_No_BLE);
                    this.callback.onServiceSubscription(bleFrame, unregisterService);
                }
            }
        }
    }

    /**
     * Works on the stored equal instance. Returns false when the frame is not registered.
     */
    public boolean disableService(BleFrame bleFrame) {
        boolean unregistered = false;
        BleFrame registered = findRegistered(bleFrame);
        if (registered == null) {
            return false;
        }
        removeService(registered);
        // The GATT service stays while another entry still uses its UUID
        BleFrame remaining = findFirstByUuid(registered.getUuid());
        if (remaining == null) {
            try {
                unregistered = this.serviceManager.unregisterService(registered);
            } catch (Exception ignored) {
            }
        } else {
            // The entry left with this UUID takes over the registration from its owner
            if (registered.isAuthorized()) {
                remaining.setAuthorized(true);
            }
            unregistered = true;
        }
        registered.setState(ServiceState.Disabled);
        this.callback.onServiceSubscription(registered, unregistered);
        return unregistered;
    }

    public BleFrame getServiceByUuid(UUID uuid) {
        return findByUuid(uuid);
    }

    private BleFrame findRegistered(BleFrame bleFrame) {
        synchronized (this.lock) {
            for (BleFrame bleFrame2 : this.services) {
                if (bleFrame2.equals(bleFrame)) {
                    return bleFrame2;
                }
            }
            return null;
        }
    }

    private boolean isRegistered(BleFrame bleFrame) {
        synchronized (this.lock) {
            return this.services.contains(bleFrame);
        }
    }

    private BleFrame findByUuid(UUID uuid) {
        synchronized (this.lock) {
            for (BleFrame bleFrame : this.services) {
                if (bleFrame.getUuid().equals(uuid)) {
                    return bleFrame;
                }
            }
            return null;
        }
    }

    /**
     * True when any entry with this UUID holds the registration.
     */
    private boolean isAuthorizedFor(UUID uuid) {
        for (BleFrame bleFrame : this.services) {
            if (bleFrame.getUuid().equals(uuid) && bleFrame.isAuthorized()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing until the manager is ready. The registration result is not checked here.
     */
    public void resumePending() {
        if (!this.serviceManager.isReady()) {
            return;
        }
        synchronized (this.lock) {
            for (BleFrame bleFrame : this.services) {
                if (bleFrame.getState() == ServiceState.PreEnabled_No_BLE) {
                    bleFrame.setState(ServiceState.PreEnabled);
                    if (isAuthorizedFor(bleFrame.getUuid())) {
                        this.callback.onSubscriptionChanged(bleFrame.getUuid(), true);
                    } else {
                        bleFrame.setAuthorized(true);
                        this.serviceManager.registerService(bleFrame);
                    }
                }
            }
        }
    }

    public boolean isEnabledFor(BleState iface) {
        synchronized (this.lock) {
            for (BleFrame bleFrame : this.services) {
                if (bleFrame.getState() == ServiceState.Enabled && bleFrame.getInterface() == iface) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The check and the add run under the same lock, so concurrent calls cannot both add equal
     * frames.
     */
    private boolean addService(BleFrame bleFrame) {
        synchronized (this.lock) {
            if (isRegistered(bleFrame)) {
                return false;
            }
            this.services.add(bleFrame);
            return true;
        }
    }

    private BleFrame findFirstByUuid(UUID uuid) {
        synchronized (this.lock) {
            for (BleFrame bleFrame : this.services) {
                if (bleFrame.getUuid().equals(uuid)) {
                    return bleFrame;
                }
            }
            return null;
        }
    }
}
