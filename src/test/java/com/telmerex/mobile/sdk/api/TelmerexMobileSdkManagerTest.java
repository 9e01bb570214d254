/*
 * Drives the SDK manager's public calls end to end against a backend server object and BleReader
 * instances attached to the SDK, all under Robolectric, covering registration, sync, file
 * activation, push handling, reader connections, LC messages and settings. Each test gets a fresh
 * manager through newManager, which setUp starts with the same client id and secret the server was
 * built with. Backend events go to a Recorder, while reader, file and LC message events go into a
 * map keyed by method name. These events arrive on other threads or through the main looper, so
 * await and waitFor run the looper and poll. await also consumes what it returns, so each
 * assertion sees only the events since the previous await.
 */
package com.telmerex.mobile.sdk.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.telmerex.mobile.sdk.Recorder;
import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.listener.LcMessageEventListener;
import com.telmerex.mobile.sdk.api.listener.NeonFileEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.SdkEventListener;
import com.telmerex.mobile.sdk.api.types.AddressingMode;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.NeonFileState;
import com.telmerex.mobile.sdk.api.types.NeonSubFile;
import com.telmerex.mobile.sdk.api.types.PushType;
import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.SecurityCategory;
import com.telmerex.mobile.sdk.config.FileKeyMode;
import com.telmerex.mobile.sdk.impl.SdkManagerImpl;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.reader.BleReader;
import com.telmerex.server.TelmerexServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's public calls against the backend stand-in, with the certificate pinned.
 */
@RunWith(RobolectricTestRunner.class)
public class TelmerexMobileSdkManagerTest {

    private static final String USER = "alice@example.com";
    private static final String OK = "Acme Mobile SDK status, status: OK Type: OK Error: 0 Description: OK";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder events = new Recorder();
    private TelmerexServer server;
    private TelmerexMobileSdkManager sdk;

    @Before
    public void setUp() throws Exception {
        // The manager's Bluetooth calls see the shadow adapter as enabled; the BLE central
        // assertions, such as isRfInterfaceHardwareEnabled, depend on it.
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        server = new TelmerexServer("client-1", "secret-1");
        sdk = newManager();
        // The client id and secret match those given to the server, and 0x1234 is the mobile app
        // id that later appears as 4660 in rfInterfaceActivatedEvent and readerConnectEvent.
        sdk.start(0x1234, "client-1", "secret-1", server.url());
    }

    /**
     * A new manager, not started, whose backend events are recorded; the manager is one for the
     * application, so each test makes its own.
     */
    private TelmerexMobileSdkManager newManager() throws Exception {
        // Clearing the private static instance lets the factory build a new manager, so no
        // registration or listeners carry over from an earlier test; the field name has to match
        // the one in SdkManagerImpl.
        Field instance = SdkManagerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TelmerexMobileSdkManager manager = TelmerexMobileSdkManagerFactory.getInstance(context);
        // Every manager reports to the same Recorder, so a manager made inside a test is heard
        // through the same await.
        manager.registerForBackendEvents(events.of(BackendEventListener.class));
        return manager;
    }

    @After
    public void tearDown() throws Exception {
        // the SDK's storage outlives the test: it is left unregistered and empty
        if (sdk.isRegisteredToBackend()) {
            sdk.unregisterWithBackend();
            // Waits for the unregistered event before the server stops and clears it from the
            // recorder.
            await(1);
        }
        server.stop();
    }

    /**
     * The events heard once there are count of them, sorted; the main looper runs meanwhile.
     */
    private List<String> await(int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; each round first runs the tasks queued on
        // the main looper so callbacks posted there reach the recorder. If count is never reached,
        // the loop just ends and events.await returns whatever arrived.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            synchronized (events.calls) {
                if (events.calls.size() >= count) break;
            }
            Thread.sleep(10);
        }
        // events.await sorts and clears, so events come back in name order:
        // backendSynchronizeDoneEvent sorts before backendSynchronizeStartEvent, which is why the
        // tests list done first.
        return events.await(count);
    }

    /**
     * The arguments of the named event, once it was heard.
     */
    private static Object[] waitFor(Map<String, Object[]> heard, String event) throws InterruptedException {
        // Same five-second budget as await; it returns null if the event never came, so callers
        // then fail on a null array. Entries are never removed, so asking again for a name already
        // heard returns at once with its last arguments.
        for (int i = 0; i < 500 && !heard.containsKey(event); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return heard.get(event);
    }

    private void register() throws Exception {
        // Registration takes two steps: initiate with user, confirmation method and push token,
        // then finish with the token the backend issued for that user; each step's event is
        // awaited and consumed before the next.
        sdk.initiateRegistrationWithBackend(USER, LcConfirmationMethod.EMAIL, "push-1", PushType.FCM);
        assertEquals(List.of("BackendEventListener.backendRegistrationInitializedEvent[" + OK + "]"), await(1));
        sdk.registerWithBackend(server.tokenFor(USER));
        assertEquals(List.of("BackendEventListener.backendRegistrationFinishedEvent[" + OK + "]"), await(1));
    }

    @Test
    public void registersWithTheTokenTheBackendIssued() throws Exception {
        assertTrue(sdk.isStarted());
        assertFalse(sdk.isRegisteredToBackend());
        sdk.initiateRegistrationWithBackend(USER, LcConfirmationMethod.EMAIL, "push-1", PushType.FCM);
        assertEquals(List.of("BackendEventListener.backendRegistrationInitializedEvent[" + OK + "]"), await(1));
        // A wrong token fails with backend error 30003 and leaves the device unregistered; the
        // next call with the right token still succeeds without initiating again.
        sdk.registerWithBackend("wrong");
        assertEquals(List.of("BackendEventListener.backendRegistrationFinishedEvent[Acme Mobile SDK status, status: REGISTRATION_WITH_BACKEND_FAILED"
                + " Type: BACKEND_ERROR Error: 30003 Description: wrong token]"), await(1));
        assertFalse(sdk.isRegisteredToBackend());
        sdk.registerWithBackend(server.tokenFor(USER));
        assertEquals(List.of("BackendEventListener.backendRegistrationFinishedEvent[" + OK + "]"), await(1));
        assertTrue(sdk.isRegisteredToBackend());
    }

    @Test
    public void aSyncBringsTheUsersFilesWhichActivateAndBecomeDefault() throws Exception {
        // Project 42, file id 1,2,3 and the description Front door are what the assertions below
        // read back after the sync.
        server.addFile(USER, 42, "door", new byte[]{1, 2, 3}, "Front door", "door 12".getBytes(), "reader key".getBytes());
        register();
        sdk.synchronizeWithBackend();
        assertEquals(List.of("BackendEventListener.backendSynchronizeDoneEvent[" + OK + "]", "BackendEventListener.backendSynchronizeStartEvent"), await(2));
        List<NeonFile> files = sdk.getAllNeonFiles();
        assertEquals(1, files.size());
        NeonFile file = files.get(0);
        assertArrayEquals(new byte[]{1, 2, 3}, file.getFileId());
        assertEquals(NeonFileState.DEPLOYED, file.getFileState());
        assertEquals("Front door", file.getDescription());

        sdk.setNeonFileActive(file, true);
        assertTrue(sdk.getAllNeonFiles().get(0).isActivated());
        sdk.setNeonFileDefaultActive(file, NeonFileDefaultMode.MOBILE_APP_DEFAULT, true);
        assertTrue(sdk.isNeonFileDefaultActive(file, NeonFileDefaultMode.MOBILE_APP_DEFAULT));
        sdk.setNeonFileActive(file, false);
        assertFalse(sdk.getAllNeonFiles().get(0).isActivated());
        assertFalse(file.isActivated());
        // a NeonFile of the caller's own that names the same file
        NeonFile own = (NeonFile) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{NeonFile.class},
                (proxy, method, args) -> method.invoke(file, args));
        // The proxy forwards every call to file but is a different object of a different class, so
        // activation is shown to work from what a NeonFile reports, not only on the manager's own
        // instances.
        sdk.setNeonFileActive(own, true);
        assertTrue(sdk.getAllNeonFiles().get(0).isActivated());
        // Leaves the file inactive and not default again, since the SDK's storage outlives the
        // test.
        sdk.setNeonFileActive(file, false);
        sdk.setNeonFileDefaultActive(file, NeonFileDefaultMode.MOBILE_APP_DEFAULT, false);
        assertFalse(sdk.isNeonFileDefaultActive(file, NeonFileDefaultMode.MOBILE_APP_DEFAULT));
    }

    @Test
    public void aPushMessageStartsASyncAndUnregisterEndsTheRegistration() throws Exception {
        register();
        // A push whose collapse_key is not synchDevice starts nothing; await(2) gets exactly the
        // one start and done pair from the second push.
        sdk.handlePushMessage(new Intent().putExtra("collapse_key", "other"));
        sdk.handlePushMessage(new Intent().putExtra("collapse_key", "synchDevice"));
        assertEquals(List.of("BackendEventListener.backendSynchronizeDoneEvent[" + OK + "]", "BackendEventListener.backendSynchronizeStartEvent"), await(2));
        sdk.unregisterWithBackend();
        assertEquals(List.of("BackendEventListener.backendUnregisteredEvent[" + OK + "]"), await(1));
        assertFalse(sdk.isRegisteredToBackend());
    }

    @Test
    public void unregisterBeforeStartIsReportedAsNotStarted() throws Exception {
        // A manager that was never started reports the failure through the backend listener, with
        // SDK_ERROR and NOT_STARTED, and does not throw.
        newManager().unregisterWithBackend();
        assertEquals(List.of("BackendEventListener.backendUnregisteredEvent[Acme Mobile SDK status, status: UNREGISTER_WITH_BACKEND_FAILED"
                + " Type: SDK_ERROR Error: NOT_STARTED Description: SDK is not started. Call start(...) at least once.]"), await(1));
    }

    @Test
    public void fileRequestsSettingsStatusQueriesAndThePushTokenGoThroughTheManager() throws Exception {
        server.addFile(USER, 42, "door", new byte[]{1, 2, 3}, "Front door", "door 12".getBytes(), "reader key".getBytes());
        // One file is deployed to the user and a second, gate, is only offered, so after the sync
        // it is listed as AVAILABLE.
        server.offerFile(USER, 42, "gate", "Gate");
        register();
        sdk.synchronizeWithBackend();
        // The sync events are consumed without being checked.
        await(2);
        assertEquals(SecurityCategory.SW_PROTECTION, sdk.getCurrentSecurityCategory());
        assertTrue(sdk.isRfInterfaceHardwareSupported(RfInterface.BLE_CENTRAL));
        assertTrue(sdk.isRfInterfaceHardwareEnabled(RfInterface.BLE_CENTRAL));
        NeonFile gate = sdk.getAllNeonFilesWithState(NeonFileState.AVAILABLE).get(0);
        assertEquals("Gate", gate.getDescription());

        // the gate is requested and the door given back; pinning, off and on again, still trusts the backend
        sdk.registerForNeonFileEvents(events.of(NeonFileEventListener.class));
        // The request for the gate and the removal of the door are each confirmed by a file event
        // with OK status.
        sdk.requestAddNeonFile(gate);
        assertEquals(List.of("NeonFileEventListener.backendRequestAddNeonFileDoneEvent[" + OK + "]"), await(1));
        sdk.requestRemoveNeonFile(sdk.getAllNeonFilesWithState(NeonFileState.DEPLOYED).get(0));
        assertEquals(List.of("NeonFileEventListener.backendRequestRemoveNeonFileDoneEvent[" + OK + "]"), await(1));
        assertTrue(sdk.isCertificatePinningActive());
        // Pinning is switched off and on again, and the sync that follows still succeeds with
        // pinning active.
        sdk.setCertificatePinningActive(false);
        assertFalse(sdk.isCertificatePinningActive());
        sdk.setCertificatePinningActive(true);
        sdk.synchronizeWithBackend();
        // Six events from both recorded listeners are awaited so nothing is left over for later
        // awaits; only the done event is checked.
        assertTrue(await(6).contains("BackendEventListener.backendSynchronizeDoneEvent[" + OK + "]"));
        List<NeonFile> deployed = sdk.getAllNeonFilesWithState(NeonFileState.DEPLOYED);
        // After the sync, the removed door is gone and the requested gate is the only deployed
        // file.
        assertEquals(1, deployed.size());
        assertEquals("gate", deployed.get(0).getDescription());

        // with LC project addressing, the central also serves the project of the active file
        sdk.setNeonFileActive(deployed.get(0), true);
        sdk.registerForSdkEvents(events.of(SdkEventListener.class));
        sdk.setRfInterfaceActive(RfInterface.BLE_CENTRAL, true);
        assertFalse(sdk.isLcProjectAddressingModeActive());
        sdk.setLcProjectAddressingModeActive(true);
        assertTrue(sdk.isLcProjectAddressingModeActive());
        BleReader reader = new BleReader(context, "00:00:00:00:00:01", new byte[]{0x12, 0x34}, new byte[0]);
        reader.attach(sdk);
        reader.advertise();
        // With project addressing on and the gate active, the central is activated for two ids:
        // project 42, under which the files were added, and app id 0x1234, printed as 4660; await
        // lists them in name order.
        assertEquals(List.of("SdkEventListener.rfInterfaceActivatedEvent[42, LC_PROJECT_ID, BLE_CENTRAL]",
                "SdkEventListener.rfInterfaceActivatedEvent[4660, LC_MOBILE_APP_ID, BLE_CENTRAL]",
                "SdkEventListener.rfInterfaceChangeEvent[BLE_CENTRAL, ACTIVATED]"), await(3));

        sdk.setPushToken("push-2", PushType.GCM);
        // The new push token reaches the backend asynchronously, so the device record is polled
        // for up to about two seconds (100 rounds of 20 ms) before the assertion.
        for (int i = 0; i < 100 && !"push-2".equals(server.deviceOf(USER).optString("pushId")); i++) Thread.sleep(20);
        assertEquals("push-2", server.deviceOf(USER).getString("pushId"));
    }

    /**
     * Registers and syncs the user's files, makes the first active and default, and has a reader
     * that holds the key of "door 12" found by the central, connected and holding that file open.
     * The reader, file and LC message events are heard by name.
     */
    private BleReader openDefaultFile(Map<String, Object[]> heard) throws Exception {
        register();
        sdk.synchronizeWithBackend();
        await(2);
        NeonFile file = sdk.getAllNeonFiles().get(0);
        sdk.setNeonFileActive(file, true);
        sdk.setNeonFileDefaultActive(file, NeonFileDefaultMode.MOBILE_APP_DEFAULT, true);

        // One proxy implements all three listener interfaces, keeps the last arguments of each
        // call under the method name and answers every call with null.
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ReaderEventListener.class, NeonFileEventListener.class, LcMessageEventListener.class},
                (proxy, method, args) -> heard.put(method.getName(), args));
        sdk.registerForReaderEvents((ReaderEventListener) listener);
        sdk.registerForNeonFileEvents((NeonFileEventListener) listener);
        sdk.registerForLcMessageEvents((LcMessageEventListener) listener);
        sdk.setRfInterfaceActive(RfInterface.BLE_CENTRAL, true);
        // The reader has designator 12 and the same key bytes that server.addFile was given for
        // the door file.
        BleReader door = new BleReader(context, "00:00:00:00:00:01", new byte[]{12}, "reader key".getBytes());
        door.attach(sdk);
        door.advertise();
        // The reader found report must arrive before connecting; if it never does, waitFor returns
        // null and indexing it fails.
        sdk.connectToReader((ReaderFoundReport) waitFor(heard, "readerReceivedReaderFoundReportEvent")[0], 1000);
        door.link();
        // The opened file is the content door 12, padded by Arrays.copyOf from 7 to 16 bytes with
        // zeros.
        assertArrayEquals(Arrays.copyOf("door 12".getBytes(), 16), door.open());
        return door;
    }

    @Test
    public void aReaderFoundByTheCentralIsConnectedAndExchangesLcMessages() throws Exception {
        server.addFile(USER, 42, "door", new byte[]{1, 2, 3}, "Front door", "door 12".getBytes(), "reader key".getBytes());
        Map<String, Object[]> heard = new ConcurrentHashMap<>();
        BleReader door = openDefaultFile(heard);
        ReaderFoundReport found = (ReaderFoundReport) heard.get("readerReceivedReaderFoundReportEvent")[0];
        assertTrue(sdk.isRfInterfaceActive(RfInterface.BLE_CENTRAL));
        assertArrayEquals(new byte[]{12}, found.getReaderDesignator());
        // readerConnectEvent carries the designator 12 as a long, the app id mode, the app id
        // 0x1234 given to start, the reader's uuid and the interface.
        assertArrayEquals(new Object[]{12L, AddressingMode.LC_MOBILE_APP_ID, 0x1234, found.getReaderUuid(), RfInterface.BLE_CENTRAL},
                waitFor(heard, "readerConnectEvent"));
        Object[] read = waitFor(heard, "readerReadNeonFileEvent");
        assertArrayEquals(new byte[]{1, 2, 3}, ((NeonFile) read[0]).getFileId());
        assertEquals(RfInterface.BLE_CENTRAL, read[1]);
        byte[] toDoor = "open door 12".getBytes();
        sdk.sendLcMessageToReader(toDoor, LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, RfInterface.BLE_CENTRAL);
        // The message the app sent is what the reader recovers in transact, and the reader's
        // answer comes back to the app as readerLcMessageEvent in the same mode.
        assertArrayEquals(toDoor, door.transact(FileKeyMode.ENCRYPTED_MACED_FILE_KEYS, "door 12 opened".getBytes()));
        assertArrayEquals(new Object[]{"door 12 opened".getBytes(), LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, RfInterface.BLE_CENTRAL},
                waitFor(heard, "readerLcMessageEvent"));
        // Dropping the GATT connection on the shadow device makes the SDK report the reader as
        // disconnected with the same uuid.
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:00:00:00:00:01"))
                .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertArrayEquals(new Object[]{found.getReaderUuid(), RfInterface.BLE_CENTRAL}, waitFor(heard, "readerDisconnectEvent"));

        // an LC message to the backend goes with the next sync
        sdk.sendLcMessageToBackendMobileApp("log 1".getBytes());
        // A message for the backend is only queued: the count stays 1 until the next sync sends it
        // and drops it to 0.
        assertEquals(1, sdk.getNumberOfLcMessagesToBackend());
        sdk.synchronizeWithBackend();
        await(2);
        assertEquals(0, sdk.getNumberOfLcMessagesToBackend());
        // The backend's first stored LC message carries the data field checked here.
        assertEquals("bG9nIDE=", server.lcMessages().get(0).getString("data"));
    }

    @Test
    public void aReaderHandsAnLcMessageForTheBackendOpensASubFileAndAsksForAPassword() throws Exception {
        server.addFile(USER, 42, "door", new byte[]{1, 2, 3}, "Front door", "door 12".getBytes(), "reader key".getBytes());
        // A sub-file with id 4,5 and content visits is added under the door file 1,2,3.
        server.addSubFile(USER, new byte[]{1, 2, 3}, new byte[]{4, 5}, "visits".getBytes());
        Map<String, Object[]> heard = new ConcurrentHashMap<>();
        BleReader door = openDefaultFile(heard);

        // an LC message for the backend is kept for the open file and goes with the next sync
        door.sealed(0x08, ByteBuffer.allocate(5).put((byte) 2).put("log1".getBytes()).array());
        assertArrayEquals(new Object[]{1, RfInterface.BLE_CENTRAL}, waitFor(heard, "readerAddedLcMessageEvent"));
        assertEquals(1, sdk.getNumberOfLcMessagesToBackend());

        // the sub-file, opened under the file's key, is read to its end and written
        assertEquals(16, ByteBuffer.wrap(door.sealed(0x06, new FileName(42, new byte[]{4, 5}).getBytes()), 1, 4).getInt());
        // Reading 16 bytes returns visits padded with zeros to 16, after which the SDK reports the
        // sub-file read together with its parent file.
        assertArrayEquals(Arrays.copyOf("visits".getBytes(), 16), door.sealed(0x07, new byte[]{0, 0, 16}));
        Object[] read = waitFor(heard, "readerReadNeonSubFileEvent");
        assertArrayEquals(new byte[]{4, 5}, ((NeonSubFile) read[0]).getFileId());
        assertArrayEquals(new byte[]{1, 2, 3}, ((NeonFile) read[1]).getFileId());
        // A write to the sub-file is reported by readerWriteNeonSubFileEvent for id 4,5.
        door.sealed(0x03, new byte[]{0, 0, 'V'});
        assertArrayEquals(new byte[]{4, 5}, ((NeonSubFile) waitFor(heard, "readerWriteNeonSubFileEvent")[0]).getFileId());

        // the reader asks for a password and reads the app's answer
        door.sealed(0x09, "pin?".getBytes());
        // The reader's request text reaches the app as readerPasswordRequestEvent, and the
        // password the app sends back is what the reader fetches next.
        assertArrayEquals(new Object[]{"pin?".getBytes(), RfInterface.BLE_CENTRAL}, waitFor(heard, "readerPasswordRequestEvent"));
        sdk.sendPasswordToReader("1234".getBytes(), RfInterface.BLE_CENTRAL);
        assertArrayEquals("1234".getBytes(), door.sealed(0x02, new byte[0]));

        sdk.synchronizeWithBackend();
        await(2);
        // The sync sends the message the reader handed over and empties the queue.
        assertEquals(0, sdk.getNumberOfLcMessagesToBackend());
        JSONObject message = server.lcMessages().get(0);
        assertEquals("bG9nMQ==", message.getString("data"));
        // The stored message names the door file, project 42 and id 1,2,3, which was open when the
        // reader handed it over.
        assertEquals(FileName.toJson(new FileName(42, new byte[]{1, 2, 3})).toString(), message.getJSONObject("fileInfo").getJSONObject("fileName").toString());
    }
}
