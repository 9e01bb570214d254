/*
 * Holds per-device state for one Bluetooth peer: the device, a role, a packet size, a service id,
 * a ready flag and a DualBuffer for its outgoing and incoming bytes. Identity is a name-based UUID
 * built from the device address and a caller-supplied UUID, and equals and hashCode use only that
 * value, so two readers for the same address and UUID match in hash-based collections even when
 * their other fields differ.
 */
package com.telmerex.mobile.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.telmerex.mobile.sdk.blelib.BleLibRole;

import java.nio.charset.Charset;
import java.util.UUID;

public class BluetoothReader {

    /**
     * Set once in the constructor and never changed, which keeps equals and hashCode stable while
     * the reader sits in a set or map.
     */
    private final UUID readerUuid;

    private int packetSize;

    private final BluetoothDevice device;

    private final DualBuffer buffer;

    private BleLibRole role;

    private boolean ended;

    private boolean ready;

    private UUID serviceId;

    public BluetoothReader(BluetoothDevice device, byte[] uuid, BleLibRole role){
        this.device = device;
        this.packetSize = 20 + 2;
        this.role = role;
        this.ended = false;
        // The address string's bytes in the platform default charset come first and the uuid bytes
        // follow; a 17-character address and 16 uuid bytes give a 33-byte array, which
        // UUID.nameUUIDFromBytes hashes into a version 3 UUID.
        byte[] tmpUuid = new byte[device.getAddress().getBytes(Charset.defaultCharset()).length + uuid.length];
        System.arraycopy(device.getAddress().getBytes(Charset.defaultCharset()), 0, tmpUuid, 0, device.getAddress().getBytes(Charset.defaultCharset()).length);
        System.arraycopy(uuid, 0, tmpUuid, device.getAddress().getBytes(Charset.defaultCharset()).length, uuid.length);
        this.readerUuid = UUID.nameUUIDFromBytes(tmpUuid);
        this.serviceId = UUID.fromString("00000000-0000-0000-0000-000000000000");
        this.buffer = new DualBuffer();
        this.ready = false;
    }

    /**
     * Stores one less than the given size, so setPacketSize(23) makes getPacketSize return 22, the
     * same value the constructor starts with as 20 + 2.
     */
    public void setPacketSize(int size) {
        this.packetSize = size - 1;
    }

    public DualBuffer getBuffer(){
        return buffer;
    }

    public BleLibRole getRole(){
        return this.role;
    }

    public int getPacketSize() {
        return this.packetSize;
    }

    public void setServiceId(UUID serviceId) {
        this.serviceId = serviceId;
    }

    public UUID getReaderUuid() {
        return readerUuid;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails this instanceof test, so equals(null) returns false.
        if (!(obj instanceof BluetoothReader)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!((BluetoothReader) obj).readerUuid.equals(this.readerUuid)) {
            return false;
        }

        return true;
    }

    public UUID getServiceId() {
        return serviceId;
    }

    public boolean isReady() {
        return this.ready;
    }

    public void close() {
        this.ended = true;
    }

    @Override
    public int hashCode() {
        int result = 0;

        result = readerUuid != null ? readerUuid.hashCode() : 0;

        result += 6607;

        return result;
    }

    @Override
    public String toString() {
        return "TELMEREX Bluetooth device with Reader UUID " + readerUuid;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setRole(BleLibRole role) {
        this.role = role;
    }
}
