package com.telmerex.mobile.sdk.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.telmerex.mobile.sdk.Recorder;
import com.telmerex.mobile.sdk.api.listener.BackendEventListener;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.NeonFile;
import com.telmerex.mobile.sdk.api.types.NeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.NeonFileState;
import com.telmerex.mobile.sdk.api.types.PushType;
import com.telmerex.mobile.sdk.impl.SdkManagerImpl;
import com.telmerex.server.TelmerexServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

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
        server = new TelmerexServer("client-1", "secret-1");
        sdk = TelmerexMobileSdkManagerFactory.getInstance(context);
        sdk.registerForBackendEvents(events.of(BackendEventListener.class));
        sdk.start(0x1234, "client-1", "secret-1", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The events heard once there are count of them, sorted; the main looper runs meanwhile.
     */
    private List<String> await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && events.calls.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return events.await(count);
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
}
