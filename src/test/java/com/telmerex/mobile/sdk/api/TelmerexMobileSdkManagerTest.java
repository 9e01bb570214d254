package com.telmerex.mobile.sdk.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.telmerex.mobile.sdk.Recorder;
import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.listener.LcMessageEventListener;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.NeonFileState;
import com.telmerex.mobile.sdk.api.types.PushType;
import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.config.FileKeyMode;
import com.telmerex.mobile.sdk.impl.SdkManagerImpl;
import com.telmerex.reader.BleReader;
import com.telmerex.server.TelmerexServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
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
        // the manager is one for the application; each test starts its own
        Field instance = SdkManagerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        server = new TelmerexServer("client-1", "secret-1");
        sdk = TelmerexMobileSdkManagerFactory.getInstance(context);
        sdk.registerForBackendEvents(events.of(BackendEventListener.class));
        sdk.start(0x1234, "client-1", "secret-1", server.url());
    }

    @After
    public void tearDown() throws Exception {
        // the SDK's storage outlives the test: it is left unregistered and empty
        if (sdk.isRegisteredToBackend()) {
            sdk.unregisterWithBackend();
            await(1);
        }
        server.stop();
    }

    /**
     * The events heard once there are count of them, sorted; the main looper runs meanwhile.
     */
    private List<String> await(int count) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            synchronized (events.calls) {
                if (events.calls.size() >= count) break;
            }
            Thread.sleep(10);
        }
        return events.await(count);
    }

    /**
     * The arguments of the named event, once it was heard.
     */
    private static Object[] waitFor(Map<String, Object[]> heard, String event) throws InterruptedException {
        for (int i = 0; i < 500 && !heard.containsKey(event); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return heard.get(event);
    }

    private void register() throws Exception {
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
        sdk.setNeonFileDefaultActive(file, NeonFileDefaultMode.MOBILE_APP_DEFAULT, false);
        assertFalse(sdk.isNeonFileDefaultActive(file, NeonFileDefaultMode.MOBILE_APP_DEFAULT));
    }

    @Test
    public void aPushMessageStartsASyncAndUnregisterEndsTheRegistration() throws Exception {
        register();
        sdk.handlePushMessage(new Intent().putExtra("collapse_key", "other"));
        sdk.handlePushMessage(new Intent().putExtra("collapse_key", "synchDevice"));
        assertEquals(List.of("BackendEventListener.backendSynchronizeDoneEvent[" + OK + "]", "BackendEventListener.backendSynchronizeStartEvent"), await(2));
        sdk.unregisterWithBackend();
        assertEquals(List.of("BackendEventListener.backendUnregisteredEvent[" + OK + "]"), await(1));
        assertFalse(sdk.isRegisteredToBackend());
    }

    @Test
    public void aReaderFoundByTheCentralIsConnectedAndExchangesLcMessages() throws Exception {
        server.addFile(USER, 42, "door", new byte[]{1, 2, 3}, "Front door", "door 12".getBytes(), "reader key".getBytes());
        register();
        sdk.synchronizeWithBackend();
        await(2);
        NeonFile file = sdk.getAllNeonFiles().get(0);
        sdk.setNeonFileActive(file, true);
        sdk.setNeonFileDefaultActive(file, NeonFileDefaultMode.MOBILE_APP_DEFAULT, true);

        // the reader and LC message events, by name
        Map<String, Object[]> heard = new ConcurrentHashMap<>();
        Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ReaderEventListener.class, LcMessageEventListener.class},
                (proxy, method, args) -> heard.put(method.getName(), args));
        sdk.registerForReaderEvents((ReaderEventListener) listener);
        sdk.registerForLcMessageEvents((LcMessageEventListener) listener);
        sdk.setRfInterfaceActive(RfInterface.BLE_CENTRAL, true);
        BleReader door = new BleReader(context, "00:00:00:00:00:01", new byte[]{0x12, 0x34}, "reader key".getBytes());
        door.attach(sdk);
        door.advertise();
        ReaderFoundReport found = (ReaderFoundReport) waitFor(heard, "readerReceivedReaderFoundReportEvent")[0];
        assertTrue(sdk.isRfInterfaceActive(RfInterface.BLE_CENTRAL));
        assertArrayEquals(new byte[]{0x12, 0x34}, found.getReaderDesignator());

        sdk.connectToReader(found, 1000);
        door.link();
        assertArrayEquals(Arrays.copyOf("door 12".getBytes(), 16), door.open());
        byte[] toDoor = "open door 12".getBytes();
        sdk.sendLcMessageToReader(toDoor, LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, RfInterface.BLE_CENTRAL);
        assertArrayEquals(toDoor, door.transact(FileKeyMode.ENCRYPTED_MACED_FILE_KEYS, "door 12 opened".getBytes()));
        assertArrayEquals(new Object[]{"door 12 opened".getBytes(), LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, RfInterface.BLE_CENTRAL},
                waitFor(heard, "readerLcMessageEvent"));

        // an LC message to the backend goes with the next sync
        sdk.sendLcMessageToBackendMobileApp("log 1".getBytes());
        assertEquals(1, sdk.getNumberOfLcMessagesToBackend());
        sdk.synchronizeWithBackend();
        await(2);
        assertEquals(0, sdk.getNumberOfLcMessagesToBackend());
        assertEquals("bG9nIDE=", server.lcMessages().get(0).getString("data"));
    }
}
