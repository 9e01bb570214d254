/*
 * Stand-in for a BLE reader of the telmerex SDK (a device, not to be had), on Robolectric's
 * Bluetooth shadows. It advertises as a connectable reader (manufacturer id 2651: a zero byte, the mode
 * field "connectable" and its designator as the data field), takes the link that the mobile opens
 * to it, and speaks the reader protocol (com.telmerex.mobile.sdk.codec.SessionCodec) over the mobile's
 * GATT server: it writes each frame to the write characteristic of the mobile's central service
 * and reads the answer in packet-sized parts. It holds the read-write key of the files it opens.
 * The shadow GATT server reports no service as added, so the reader does that for the mobile.
 */
package com.telmerex.reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import com.telmerex.mobile.sdk.codec.SessionCodec;
import com.telmerex.mobile.sdk.config.FileKeyMode;
import com.telmerex.mobile.sdk.init.InitializationException;

import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BleReader {
    private static final UUID WRITE = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    private static final UUID READ = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
    private static final int MANUFACTURER = 2651;
    private static final int PACKET = 22;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final byte[] designator;
    private final byte[] key;
    private final Set<BluetoothGattService> announced = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private BluetoothGattServer phone;
    private SessionCodec session;
    private int sequence;
    private int requestId;

    public BleReader(Context context, String address, byte[] designator, byte[] key) {
        this.adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        this.device = adapter.getRemoteDevice(address);
        this.designator = designator.clone();
        this.key = key.clone();
    }

    /**
     * Finds the mobile's GATT server among the SDK's objects reachable from the given one.
     */
    public void attach(Object sdk) throws IllegalAccessException {
        Deque<Object> open = new ArrayDeque<>(Collections.singleton(sdk));
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        while (!open.isEmpty()) {
            Object next = open.pop();
            if (next instanceof BluetoothGattServer) {
                phone = (BluetoothGattServer) next;
                return;
            }
            if (!seen.add(next)) continue;
            for (Class<?> type = next.getClass(); type.getName().startsWith("com.telmerex.mobile"); type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getType().isPrimitive() || Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    Object value = field.get(next);
                    if (value != null) open.push(value);
                }
            }
        }
        throw new IllegalStateException("The mobile has no GATT server");
    }

    /**
     * Reports the mobile's new services as added, then shows itself to each running scan.
     */
    public void advertise() {
        BluetoothGattServerCallback callback = shadowOf(phone).getGattServerCallback();
        for (BluetoothGattService service : phone.getServices()) {
            if (announced.add(service)) callback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
        }
        byte[] data = ByteBuffer.allocate(4 + designator.length).put((byte) 0).put((byte) 1).put((byte) 0).put((byte) designator.length)
                .put(designator).array();
        byte[] record = ByteBuffer.allocate(7 + data.length).put(new byte[]{2, 0x01, 0x06}).put((byte) (3 + data.length)).put((byte) 0xFF)
                .put((byte) MANUFACTURER).put((byte) (MANUFACTURER >> 8)).put(data).array();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Takes the link that the mobile opened to this reader.
     */
    public void link() {
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * A session on the mobile's default file: selects it with its designator as its number,
     * authenticates both ways with the key and returns the file's data.
     */
    public byte[] open() throws InitializationException {
        answer(0x01, ByteBuffer.allocate(8).position(8 - designator.length).put(designator).array());
        answer(0xF0, new byte[]{1});
        byte[] challenge = answer(0xF1, new byte[0]);
        session = new SessionCodec();
        session.setKey(SessionCodec.hash(key));
        session.setChallenge(challenge);
        answer(0x05, SessionCodec.encrypt(SessionCodec.hash(key), challenge));
        byte[] readerRandom = new byte[SessionCodec.BLOCK];
        random.nextBytes(readerRandom);
        if (!Arrays.equals(session.startSession(readerRandom), answer(0x0A, readerRandom))) {
            throw new IllegalStateException("The mobile does not hold the key");
        }
        sequence = 0;
        int length = ByteBuffer.wrap(sealed(0x06, new byte[0]), 1, 4).getInt();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int offset = 0; offset < length; offset = data.size()) {
            int part = Math.min(200, length - offset);
            data.write(sealed(0x07, new byte[]{(byte) (offset >> 8), (byte) offset, (byte) part}), 0, part);
        }
        return data.toByteArray();
    }

    /**
     * Hands the mobile an LC message in the session and returns the one the mobile had for the
     * reader in that mode (empty when none).
     */
    public byte[] transact(FileKeyMode mode, byte[] message) {
        return sealed(0x08, ByteBuffer.allocate(1 + message.length).put((byte) mode.ordinal()).put(message).array());
    }

    /**
     * Writes a frame to the mobile and reads its answer.
     */
    public byte[] exchange(byte[] frame) {
        BluetoothGattService service = null;
        for (BluetoothGattService candidate : phone.getServices()) {
            if (candidate.getUuid().toString().toUpperCase().contains("-0001-11")) service = candidate;
        }
        if (service == null) throw new IllegalStateException("The mobile serves no reader");
        ShadowBluetoothGattServer server = shadowOf(phone);
        server.notifyOnCharacteristicWriteRequest(device, ++requestId, service.getCharacteristic(WRITE), false, true, 0, frame);
        BluetoothGattServerCallback callback = server.getGattServerCallback();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] part;
        do {
            callback.onCharacteristicReadRequest(device, ++requestId, answer.size(), service.getCharacteristic(READ));
            List<byte[]> responses = server.getResponses();
            part = responses.get(responses.size() - 1);
            if (part == null) throw new IllegalStateException("The mobile did not answer");
            answer.write(part, 0, part.length);
        } while (part.length == PACKET);
        return answer.toByteArray();
    }

    // the data of an OK answer
    private byte[] answer(int command, byte[] data) {
        byte[] answer = exchange(SessionCodec.frame((byte) command, data));
        if (answer.length < 3 || answer[1] != (byte) command || answer[2] != SessionCodec.OK) {
            throw new IllegalStateException("Command " + command + " failed: " + Arrays.toString(answer));
        }
        return Arrays.copyOfRange(answer, 3, answer.length);
    }

    /**
     * Sends a command in the session that open() started and returns the data of its OK answer,
     * whose MAC is checked.
     */
    public byte[] sealed(int command, byte[] data) {
        byte[] frame = ByteBuffer.allocate(data.length + SessionCodec.MAC).put(data).put(session.mac(sequence, (byte) command, data)).array();
        byte[] answer = answer(command, frame);
        byte[] body = Arrays.copyOfRange(answer, 0, answer.length - SessionCodec.MAC);
        byte[] status = ByteBuffer.allocate(1 + body.length).put(SessionCodec.OK).put(body).array();
        if (!Arrays.equals(session.mac(sequence++, (byte) command, status), Arrays.copyOfRange(answer, body.length, answer.length))) {
            throw new IllegalStateException("Wrong MAC from the mobile");
        }
        return body;
    }
}
