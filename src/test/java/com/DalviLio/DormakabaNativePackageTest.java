/*
 * Drives the native bridge module end to end under Robolectric against a local test backend: the
 * module is created from its package, each call settles a TestPromise that is checked right away,
 * and the backend's outcomes are awaited as listener events on the SDK manager. setUp clears the
 * manager's static instance, enables the Bluetooth adapter and seeds two files for one user, and
 * tearDown stops the server. The main test runs init, registration, sync, listing and activation
 * in that order, since each step needs the one before it.
 */
package com.DalviLio;

import static com.cynefen.sdk.CynefenBLEServiceTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManagerFactory;
import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonFileDefaultMode;
import com.telmerex.mobile.sdk.impl.SdkManagerImpl;
import com.telmerex.server.TelmerexServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DormakabaNativePackageTest {
    private static final String USER = "ann";
    // Android 12 and later grant the scan and connect permissions; the legacy Bluetooth ones, capped
    // at Android 11, stay ungranted
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION};

    private final Application application = RuntimeEnvironment.getApplication();
    private TelmerexServer server;

    @Before
    public void setUp() throws Exception {
        // the SDK manager is one for the application; each test starts its own
        ReflectionHelpers.setStaticField(SdkManagerImpl.class, "instance", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        server = new TelmerexServer("client", "secret");
        // Both files belong to the same user; their id bytes come back as upper-case hex, so
        // {0x0A, 0xFF} is listed as "0AFF" and {0x0B} as "0B", in the order they were added.
        server.addFile(USER, 7, "office", new byte[]{0x0A, (byte) 0xFF}, "Office door",
                "office data".getBytes(StandardCharsets.UTF_8), "office key".getBytes(StandardCharsets.UTF_8));
        server.addFile(USER, 7, "garage", new byte[]{0x0B}, "Garage",
                "garage data".getBytes(StandardCharsets.UTF_8), "garage key".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private DormakabaNativeModule module() {
        // Each call builds a fresh package and takes the first module it creates.
        return (DormakabaNativeModule) new DormakabaNativePackage()
                .createNativeModules(new ReactApplicationContext(application)).get(0);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> files(DormakabaNativeModule module) {
        TestPromise listed = new TestPromise();
        module.getAllNeonFiles(null, listed);
        assertTrue(listed.resolved());
        // toArrayList yields a list of plain objects; the cast through List<?> lets each file be
        // read as a map of its fields.
        return (List<Map<String, Object>>) (List<?>) ((WritableArray) listed.value).toArrayList();
    }

    @Test
    public void registersSynchronizesListsAndActivatesAFile() throws Exception {
        DormakabaNativeModule module = module();
        TestPromise started = new TestPromise();
        module.initSdk(0x1234, "client", "secret", server.url(), started);
        assertTrue(started.resolved());
        TestPromise again = new TestPromise();
        // A second init with other credentials and an unreachable URL is expected to resolve too,
        // and the steps below still reach the first server.
        module.initSdk(0x9999, "other", "other", "https://127.0.0.1:1/", again);
        assertTrue(again.resolved());

        // the backend's answers arrive as events, after each call has resolved
        List<String> events = new CopyOnWriteArrayList<>();
        TelmerexMobileSdkManager manager = TelmerexMobileSdkManagerFactory.getInstance(application);
        // The proxy records every listener callback by method name; the list is copy-on-write so
        // callbacks can add to it while runUntil reads it.
        manager.registerForBackendEvents((BackendEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BackendEventListener.class}, (proxy, method, args) -> events.add(method.getName())));

        TestPromise registering = new TestPromise();
        module.onRegister("push-token", USER, registering);
        assertTrue(registering.resolved());
        // Registration resolves before the backend answers, so the test waits for the event before
        // completing with the token the server issued.
        runUntil(() -> events.contains("backendRegistrationInitializedEvent"), 20);
        TestPromise registered = new TestPromise();
        module.onCompleteRegister(server.tokenFor(USER), registered);
        assertTrue(registered.resolved());
        runUntil(() -> events.contains("backendRegistrationFinishedEvent"), 20);
        assertTrue(manager.isRegisteredToBackend());

        TestPromise synced = new TestPromise();
        module.onSyncWithBackend(synced);
        assertTrue(synced.resolved());
        runUntil(() -> events.contains("backendSynchronizeDoneEvent"), 20);
        List<Map<String, Object>> files = files(module);
        assertEquals(2, files.size());
        assertEquals("0AFF", files.get(0).get("FileId"));
        assertEquals("Office door", files.get(0).get("Description"));
        assertEquals("DEPLOYED", files.get(0).get("State"));
        assertEquals("0B", files.get(1).get("FileId"));

        // Permissions are granted only now: registration, sync and listing ran without them.
        shadowOf(application).grantPermissions(PERMISSIONS);
        TestPromise unknown = new TestPromise();
        // No seeded file has id 0C, so activation rejects with FILE_NOT_FOUND.
        module.onActivateNeonFile("0C", unknown);
        assertFalse(unknown.resolved());
        assertEquals("FILE_NOT_FOUND", unknown.code);

        TestPromise activated = new TestPromise();
        module.onActivateNeonFile("0AFF", activated);
        assertTrue(activated.resolved());
        NeonFile office = manager.getAllNeonFiles().get(0);
        assertTrue(office.isActivated());
        // Activating the office file also makes it the project default, and leaves the garage file
        // inactive.
        assertTrue(manager.isNeonFileDefaultActive(office, NeonFileDefaultMode.LC_PROJECT_DEFAULT));
        assertFalse(manager.getAllNeonFiles().get(1).isActivated());

        // With only the connect permission withdrawn, activating an existing file rejects with
        // PERMISSION_ERROR.
        shadowOf(application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        TestPromise denied = new TestPromise();
        module.onActivateNeonFile("0B", denied);
        assertFalse(denied.resolved());
        assertEquals("PERMISSION_ERROR", denied.code);
    }

    @Test
    public void aCallBeforeInitSdkRejectsWithItsMethodsCode() {
        // Without initSdk, sync rejects with the code SYNC_ERROR tied to that call.
        TestPromise synced = new TestPromise();
        module().onSyncWithBackend(synced);
        assertFalse(synced.resolved());
        assertEquals("SYNC_ERROR", synced.code);
    }
}
