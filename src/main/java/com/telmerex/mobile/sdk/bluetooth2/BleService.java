/*
 * Models one primary GATT service whose UUID is derived from a service code, a role and an id
 * mode, and which always carries the same write-only and read-only characteristic pair. The
 * constructor builds the UUID, the platform service and its two characteristics in one pass, then
 * sets the state to Init. State and the registration-owner flag are plain mutable fields that
 * callers change later through their setters. Two services are equal when both their UUID and
 * their role match.
 */
package com.telmerex.mobile.sdk.bluetooth2;

import android.bluetooth.BluetoothGattService;

import com.telmerex.mobile.sdk.types.IdMode;
import com.telmerex.mobile.sdk.blelib.BleLibRole;
import com.telmerex.mobile.sdk.gatt.AccessMode;
import com.telmerex.mobile.sdk.gatt.ServiceState;

import java.util.UUID;

public class BleService {
    private BluetoothGattService gattService;
    private BleLibRole iface;
    private IdMode mode;
    private long serviceCode;
    private ServiceState state;
    private UUID uuid;

    private boolean registrationOwner = false;

    public BleService(long serviceCode, BleLibRole iface, IdMode mode) {
        initialize(serviceCode, iface, mode);
    }

    public void setRegistrationOwner(boolean registrationOwner) {
        this.registrationOwner = registrationOwner;
    }

    public BluetoothGattService getService() {
        return this.gattService;
    }

    public long getServiceCode() {
        return this.serviceCode;
    }

    public BleLibRole getInterface() {
        return this.iface;
    }

    public ServiceState getState() {
        return this.state;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof BleService)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        BleService other = (BleService) obj;
        if (!other.uuid.equals(this.uuid)) {
            return false;
        }
        if (other.iface != this.iface) {
            return false;
        }
        return true;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public boolean isRegistrationOwner() {
        return this.registrationOwner;
    }

    public int hashCode() {
        UUID uuid = this.uuid;
        // Mixes the UUID hash (0 when buildUuid returned null) with the role's hash. Equal
        // services share both values, so they hash alike.
        return ((uuid != null ? uuid.hashCode() : 0) * 31) + this.iface.hashCode();
    }

    public String toString() {
        return "Nordlicht Bluetooth Service with UUID " + getUuid() + " and interface " + this.iface;
    }

    /**
     * Every new service starts as no registration owner and in state Init.
     */
    private void initialize(long serviceCode, BleLibRole iface, IdMode mode) {
        this.registrationOwner = false;
        this.uuid = buildUuid(serviceCode, iface, mode);
        // Every service gets characteristics with these same two fixed UUIDs, so only the service
        // UUID tells services apart.
        UUID writeUuid = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
        UUID readUuid = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
        this.serviceCode = serviceCode;
        this.iface = iface;
        this.mode = mode;
        BleCharacteristic bleCharacteristic = new BleCharacteristic(writeUuid, AccessMode.WriteOnly);
        BleCharacteristic bleCharacteristic2 = new BleCharacteristic(readUuid, AccessMode.ReadOnly);
        this.gattService = new BluetoothGattService(this.uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        this.gattService.addCharacteristic(bleCharacteristic.getCharacteristic());
        this.gattService.addCharacteristic(bleCharacteristic2.getCharacteristic());
        this.state = ServiceState.Init;
    }

    public void setState(ServiceState state) {
        this.state = state;
    }

    public IdMode getMode() {
        return this.mode;
    }

    // Service UUID built from the service code, the interface and the id mode
    public static UUID buildUuid(long serviceCode, BleLibRole iface, IdMode mode) {
        int ifaceByte;
        int modeByte;
        // The condition reduces to iface != BLE_Central. The central role gives 0x11; the
        // peripheral role and any other value, null included, give 0x10.
        if (iface == BleLibRole.BLE_Peripheral || iface != BleLibRole.BLE_Central) {
            ifaceByte = 16;
        } else {
            ifaceByte = 17;
        }
        // The condition reduces to mode == ProjectIdMode. That mode gives 0x00; every other mode,
        // null included, gives 0x10.
        if (mode != IdMode.MobileAppIdMode && mode == IdMode.ProjectIdMode) {
            modeByte = 0;
        } else {
            modeByte = 16;
        }
        try {
            // Example: code 0x1A with the peripheral role and ProjectIdMode formats to
            // 0000001A-0001-1000-8000-E83935499F35. %08X pads the code to at least eight hex
            // digits but never truncates it. If the resulting text fails to parse, the catch
            // returns null and the constructor stores a null uuid.
            return UUID.fromString(String.format("%08X-0001-%02X%02X-8000-E83935499F35", Long.valueOf(serviceCode), Byte.valueOf((byte) ifaceByte), Byte.valueOf((byte) modeByte)));
        } catch (Exception ignored) {
            return null;
        }
    }
}
