package com.telmerex.mobile.sdk.bluetooth2;

import com.telmerex.mobile.sdk.blelib.BleLibRole;
import com.telmerex.mobile.sdk.gatt.ServiceState;
import com.telmerex.mobile.sdk.listener.ServiceListener;
import com.telmerex.mobile.sdk.server.GattServiceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Holds the enabled services under one lock, unique by BleService.equals. Several entries can still
 * share a UUID, and the registrationOwner flag marks which entry owns that UUID's GATT registration.
 */
public class ServiceRegistry {

    private final ServiceListener callback;

    private final GattServiceManager serviceManager;
    private final Object lock = new Object();
    private final List<BleService> services = new ArrayList(10);

    public ServiceRegistry(ServiceListener listener, GattServiceManager serviceManager) {
        this.callback = listener;
        this.serviceManager = serviceManager;
    }

    private void removeService(BleService bleService) {
        synchronized (this.lock) {
            this.services.remove(bleService);
        }
    }

    /**
     * Returns true only when Bluetooth is on and the service was newly added. With Bluetooth off,
     * the service is still kept as PreEnabled_No_BLE for resumePending. A duplicate returns false
     * and its state is left unchanged.
     */
    public boolean enableService(BleService bleService, boolean bluetoothEnabled) {
        if (!bluetoothEnabled) {
            if (!addService(bleService)) {
                return false;
            }
            bleService.setState(ServiceState.PreEnabled_No_BLE);
            return false;
        } else if (!addService(bleService)) {
            return false;
        } else {
            bleService.setState(ServiceState.PreEnabled);
            // If an entry with this UUID already owns the registration, only the registration is
            // reported. Otherwise this service takes ownership before it registers.
            synchronized (this.lock) {
                if (hasRegistrationOwner(bleService.getUuid())) {
                    this.callback.onGattServiceRegistered(bleService.getUuid(), true);
                } else {
                    bleService.setRegistrationOwner(true);
                    // A failed registration is reported as onGattServiceRegistered(uuid, false).
                    if (!this.serviceManager.registerService(bleService)) {
                        this.callback.onGattServiceRegistered(bleService.getUuid(), false);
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
                disableService((BleService) it.next());
            }
        }
    }

    /**
     * Moves Enabled services back to PreEnabled_No_BLE so that resumePending can register them
     * again.
     */
    public void releaseEnabledServices() {
        synchronized (this.lock) {
            for (BleService bleService : this.services) {
                if (bleService.getState() == ServiceState.Enabled) {
                    boolean unregisterService;
                    // Only the entry owning the UUID's registration unregisters it. The others
                    // report success without touching the manager.
                    if (bleService.isRegistrationOwner()) {
                        unregisterService = this.serviceManager.unregisterService(bleService);
                        bleService.setRegistrationOwner(false);
                    } else {
                        unregisterService = true;
                    }
                    bleService.setState(ServiceState.PreEnabled_No_BLE);
                    this.callback.onGattServiceStopped(bleService, unregisterService);
                }
            }
        }
    }

    /**
     * Works on the stored equal instance. Returns false when the service is not registered.
     */
    public boolean disableService(BleService bleService) {
        boolean unregistered = false;
        BleService registered = findRegistered(bleService);
        if (registered == null) {
            return false;
        }
        removeService(registered);
        // The GATT service stays while another entry still uses its UUID
        BleService remaining = findFirstByUuid(registered.getUuid());
        if (remaining == null) {
            try {
                unregistered = this.serviceManager.unregisterService(registered);
            } catch (Exception ignored) {
            }
        } else {
            // The entry left with this UUID takes over the registration from its owner
            if (registered.isRegistrationOwner()) {
                remaining.setRegistrationOwner(true);
            }
            unregistered = true;
        }
        registered.setState(ServiceState.Disabled);
        this.callback.onGattServiceStopped(registered, unregistered);
        return unregistered;
    }

    public BleService getServiceByUuid(UUID uuid) {
        return findByUuid(uuid);
    }

    private BleService findRegistered(BleService bleService) {
        synchronized (this.lock) {
            for (BleService entry : this.services) {
                if (entry.equals(bleService)) {
                    return entry;
                }
            }
            return null;
        }
    }

    private boolean isRegistered(BleService bleService) {
        synchronized (this.lock) {
            return this.services.contains(bleService);
        }
    }

    private BleService findByUuid(UUID uuid) {
        synchronized (this.lock) {
            for (BleService bleService : this.services) {
                if (bleService.getUuid().equals(uuid)) {
                    return bleService;
                }
            }
            return null;
        }
    }

    /**
     * True when any entry with this UUID holds the registration.
     */
    private boolean hasRegistrationOwner(UUID uuid) {
        for (BleService bleService : this.services) {
            if (bleService.getUuid().equals(uuid) && bleService.isRegistrationOwner()) {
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
            for (BleService bleService : this.services) {
                if (bleService.getState() == ServiceState.PreEnabled_No_BLE) {
                    bleService.setState(ServiceState.PreEnabled);
                    if (hasRegistrationOwner(bleService.getUuid())) {
                        this.callback.onGattServiceRegistered(bleService.getUuid(), true);
                    } else {
                        bleService.setRegistrationOwner(true);
                        this.serviceManager.registerService(bleService);
                    }
                }
            }
        }
    }

    public boolean isEnabledFor(BleLibRole iface) {
        synchronized (this.lock) {
            for (BleService bleService : this.services) {
                if (bleService.getState() == ServiceState.Enabled && bleService.getInterface() == iface) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The check and the add run under the same lock, so concurrent calls cannot both add equal
     * services.
     */
    private boolean addService(BleService bleService) {
        synchronized (this.lock) {
            if (isRegistered(bleService)) {
                return false;
            }
            this.services.add(bleService);
            return true;
        }
    }

    private BleService findFirstByUuid(UUID uuid) {
        synchronized (this.lock) {
            for (BleService bleService : this.services) {
                if (bleService.getUuid().equals(uuid)) {
                    return bleService;
                }
            }
            return null;
        }
    }
}
