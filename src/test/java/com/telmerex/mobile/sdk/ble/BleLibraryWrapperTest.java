/*
 * Tests BleLibraryWrapper against Robolectric's Bluetooth shadows. setUp initializes the wrapper
 * with a proxy listener and takes the GATT server out of its internals. Each test then opens a
 * service, plays the stack's side through shadow callbacks and checks what the listener heard. The
 * listener keeps the last arguments of each callback by name and answers exchangeData with REPLY,
 * which lets the central test follow a frame a reader writes to the answer it reads back. The last
 * test checks what happens when a call cannot take the wrapper's lock.
 */
package com.telmerex.mobile.sdk.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.telmerex.mobile.sdk.blelib.BleException;
import com.telmerex.mobile.sdk.blelib.BleLibListener;
import com.telmerex.mobile.sdk.blelib.BleLibRole;
import com.telmerex.mobile.sdk.types.IdMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class BleLibraryWrapperTest {
    /**
     * Characteristics of an opened service: readers write frames to WRITE and read answers from
     * READ.
     */
    private static final UUID WRITE = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    private static final UUID READ = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
    /**
     * The answer the listener gives to every exchangeData call; the central test expects the
     * reader to read back exactly these bytes.
     */
    private static final byte[] REPLY = {3, 0x07, 0x00, 0x2A};

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    private final BleLibraryWrapper wrapper = new BleLibraryWrapper();
    // the last arguments of each callback method
    private final Map<String, Object[]> calls = new HashMap<>();
    private BluetoothGattServer server;

    @Before
    public void setUp() throws Exception {
        BleLibListener callback = (BleLibListener) Proxy.newProxyInstance(BleLibListener.class.getClassLoader(), new Class<?>[]{BleLibListener.class},
            (proxy, method, args) -> {
                calls.put(method.getName(), args);
                return method.getName().equals("exchangeData") ? REPLY : null;
            });
        shadowOf(adapter).setEnabled(true);
        wrapper.initialize(context, callback, new byte[]{1, 2, 3, 4});
        // The wrapper's GATT server sits in bleLib.bleHelper.server; the tests drive it through
        // its shadow, so these field names have to match the implementation.
        Object helper = ReflectionHelpers.getField(ReflectionHelpers.getField(wrapper, "bleLib"), "bleHelper");
        server = ReflectionHelpers.getField(helper, "server");
    }

    // the stack reports the service registered
    private BluetoothGattService added(String uuid) {
        BluetoothGattService service = server.getService(UUID.fromString(uuid));
        assertNotNull(uuid, service);
        // The service must already be on the server, and the test delivers onServiceAdded itself;
        // onServiceReady is checked only after this call.
        shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
        return service;
    }

    @Test
    public void peripheralOpensTheServiceOfItsConfigIdAndModeAndAdvertises() throws Exception {
        // The service UUID carries the config id 0x1234ABCD in its first eight hex digits, while
        // the advertised UUID checked next has zeros there.
        assertTrue(wrapper.openService(0x1234ABCDL, BleLibRole.BLE_Peripheral, IdMode.MobileAppIdMode));
        added("1234ABCD-0001-1010-8000-E83935499F35");
        assertArrayEquals(new Object[]{BleLibRole.BLE_Peripheral, 0x1234ABCDL, IdMode.MobileAppIdMode}, calls.get("onServiceReady"));
        assertEquals(ParcelUuid.fromString("00000000-0001-1000-8000-E83935499F35"),
            shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids().get(0));
        assertTrue(wrapper.checkState(BleLibRole.BLE_Peripheral));

        // Closing removes the service from the GATT server and stops the peripheral, and
        // onServiceStopped repeats the role, id and mode.
        assertTrue(wrapper.closeService(0x1234ABCDL, BleLibRole.BLE_Peripheral, IdMode.MobileAppIdMode));
        assertNull(server.getService(UUID.fromString("1234ABCD-0001-1010-8000-E83935499F35")));
        assertFalse(wrapper.checkState(BleLibRole.BLE_Peripheral));
        assertArrayEquals(new Object[]{BleLibRole.BLE_Peripheral, 0x1234ABCDL, IdMode.MobileAppIdMode}, calls.get("onServiceStopped"));
    }

    @Test
    public void aServiceSharedByTwoInterfacesStaysRegisteredOnceWhileOneStopsAndStartsAgain() throws Exception {
        assertTrue(wrapper.openService(0x1234ABCDL, BleLibRole.BLE_Peripheral, IdMode.MobileAppIdMode));
        added("1234ABCD-0001-1010-8000-E83935499F35");
        // The NFC role opens the service of the same config id and mode, so closing the peripheral
        // leaves it in place and reopening adds no second copy: the server still holds one
        // service.
        assertTrue(wrapper.openService(0x1234ABCDL, BleLibRole.NFC_HCE, IdMode.MobileAppIdMode));
        assertTrue(wrapper.closeService(0x1234ABCDL, BleLibRole.BLE_Peripheral, IdMode.MobileAppIdMode));
        assertTrue(wrapper.openService(0x1234ABCDL, BleLibRole.BLE_Peripheral, IdMode.MobileAppIdMode));
        assertEquals(1, server.getServices().size());
    }

    @Test
    public void centralReportsReadersConnectsAndAnswersTheirFrames() throws Exception {
        assertTrue(wrapper.openService(7L, BleLibRole.BLE_Central, IdMode.ProjectIdMode));
        BluetoothGattService service = added("00000007-0001-1100-8000-E83935499F35");
        // The scanner's only registered callback is taken so scan results can be fed in by hand.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        // An advertisement under manufacturer id 0x004C is dropped, while the same data under 2651
        // is reported.
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(adapter.getRemoteDevice("00:00:00:00:00:02"), 0x004C));
        assertNull(calls.get("onAdvertisementReceived"));
        BluetoothDevice reader = adapter.getRemoteDevice("00:00:00:00:00:01");
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(reader, 2651));
        Object[] found = calls.get("onAdvertisementReceived");
        // The report holds the role, the six manufacturer data bytes, a true flag, the timestamp
        // 1000 and the rssi -60 passed to ScanResult; index 6 holds the reader uuid used to
        // connect, and index 7 the device.
        assertArrayEquals(new Object[]{BleLibRole.BLE_Central, new byte[]{0x00, 0x01, 0x00, 0x02, 0x12, 0x34}, true, 1000L, -60},
            Arrays.copyOf(found, 5));
        assertEquals(reader, found[7]);
        UUID readerUuid = (UUID) found[6];

        assertTrue(wrapper.connectReader(readerUuid));
        shadowOf(reader).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertArrayEquals(new Object[]{readerUuid, BleLibRole.BLE_Central}, calls.get("onReaderConnected"));

        // the reader writes a frame to the write characteristic and reads the answer from the read one
        byte[] frame = {2, 0x07, 0x01};
        // The write goes to exchangeData with the service's config id and mode and the reader's
        // uuid; the returned REPLY is what the reader gets from the read characteristic, and
        // onDataSent then reports it.
        assertTrue(shadowOf(server).notifyOnCharacteristicWriteRequest(reader, 1, service.getCharacteristic(WRITE), false, true, 0, frame));
        assertArrayEquals(new Object[]{BleLibRole.BLE_Central, 7L, IdMode.ProjectIdMode, frame, readerUuid}, calls.get("exchangeData"));
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(reader, 2, 0, service.getCharacteristic(READ));
        List<byte[]> responses = shadowOf(server).getResponses();
        assertArrayEquals(REPLY, responses.get(responses.size() - 1));
        assertArrayEquals(new Object[]{BleLibRole.BLE_Central, 7L, IdMode.ProjectIdMode, REPLY, readerUuid}, calls.get("onDataSent"));

        shadowOf(reader).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertArrayEquals(new Object[]{readerUuid, BleLibRole.BLE_Central}, calls.get("onReaderLost"));
    }

    @Test
    public void aCallThatGaveUpWaitingForTheLockLeavesItToOneCallAtATime() throws Exception {
        // Holding the wrapper's only free permit makes openService give up waiting and throw
        // BleException.
        Semaphore lock = ReflectionHelpers.getField(wrapper, "lock");
        lock.acquire(); // another call holds it
        try {
            wrapper.openService(7L, BleLibRole.BLE_Central, IdMode.ProjectIdMode);
            fail("the call ran without the lock");
        } catch (BleException expected) {
        }
        lock.release();
        // Exactly one permit is free after the release, so the call that gave up did not release a
        // permit it never took.
        assertEquals(1, lock.availablePermits());
    }

    private static ScanResult advertisement(BluetoothDevice device, int manufacturerId) {
        byte[] data = {0x00, 0x01, 0x00, 0x02, 0x12, 0x34};
        // A raw advertising record with two AD structures: flags (length 2, type 0x01, value
        // 0x06), then manufacturer-specific data (type 0xFF). Its length byte is 3 + 6 = 9,
        // covering the type, the id's low and high bytes and the six data bytes; 7 header bytes
        // plus 6 data bytes make 13.
        byte[] record = new byte[7 + data.length];
        record[0] = 2; record[1] = 0x01; record[2] = 0x06;
        record[3] = (byte) (3 + data.length); record[4] = (byte) 0xFF;
        record[5] = (byte) manufacturerId; record[6] = (byte) (manufacturerId >> 8);
        System.arraycopy(data, 0, record, 7, data.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 1000L);
    }
}
