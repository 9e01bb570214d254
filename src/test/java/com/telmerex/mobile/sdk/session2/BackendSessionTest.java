/*
 * Runs BackendSession against a local TelmerexServer over TLS with its certificate pinned, and
 * puts a dynamic proxy in place of SdkController that records every call as one string. Callbacks
 * arrive on other threads, so the tests poll with await until the call list reaches a count,
 * idling the Robolectric main looper between polls. Before each test, setUp sets the controller,
 * version, server URL, pinned certificate and username; tearDown stops the server. After
 * onRegistrationInitialized, the proxy returns the stored instance id on later calls.
 */
package com.telmerex.mobile.sdk.session2;

import static org.junit.Assert.assertEquals;

import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.common.RfInterfaces;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.file2.PushTokenType;
import com.telmerex.mobile.sdk.file2.OsType;
import com.telmerex.mobile.sdk.model2.ConfirmationMethod;
import com.telmerex.mobile.sdk.model2.ErrorCode;
import com.telmerex.mobile.sdk.model2.FileUpdate;
import com.telmerex.server.TelmerexServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * CoreClient through BackendSession against the backend stand-in, with the certificate pinned.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendSessionTest {

    private static final String USER = "alice@example.com";

    private TelmerexServer server;
    private BackendSession session;
    /** The controller's calls, as "method arg", in order. */
    private final List<String> calls = new ArrayList<>();
    /**
     * Volatile because the registration callback writes it on one thread and later controller
     * calls read it on others.
     */
    private volatile String instanceId;

    /**
     * Stands in for the SDK's controller: records the calls the adapters make and runs each SE
     * operation as the plugin would, answering success.
     */
    private final SdkController controller = (SdkController) Proxy.newProxyInstance(SdkController.class.getClassLoader(),
            new Class<?>[]{SdkController.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getCurrentDeviceInfo":
                        return new DeviceInfo("Vendor", "Model 1", "15", "3.0.5.0", PushTokenType.FCM, "push-1",
                                ProtectionLevel.SW_PROTECTION, OsType.ANDROID, new RfInterfaces(true, false, false));
                    // Both calls return null until onRegistrationInitialized stores an id.
                    case "getMobileAppInstanceId":
                    case "getPendingRegistration":
                        return instanceId;
                    case "getFileInfos":
                        return new ArrayList<>();
                    case "getPendingLcMessages":
                        return new JSONArray();
                    case "onRegistrationInitialized":
                        // The instance id arrives as the second argument.
                        instanceId = (String) args[1];
                        break;
                    case "sendPluginCommand":
                        JSONObject command = new JSONObject(new String(Base64.getDecoder().decode((String) args[0]), StandardCharsets.UTF_8));
                        // Reduces the Base64 JSON command to operation and file name, for example
                        // "LC_DEPLOY_2 AQ==" for the file named {1}.
                        args = new Object[]{command.getString("operation") + " " + command.getJSONObject("mainFileName").getString("name")};
                        JSONObject done = new JSONObject().put("operation", command.getString("operation")).put("status", new JSONObject().put("code", 0));
                        // Recorded here because this method returns a value, so the void branch
                        // below would skip it.
                        record(method.getName(), args);
                        return Base64.getEncoder().encodeToString(done.toString().getBytes(StandardCharsets.UTF_8));
                    case "handleFileUpdate":
                        FileUpdate update = (FileUpdate) args[0];
                        // Reduced to the Base64 name and the state, for example "Ag== deployed"
                        // for the file named {2}; the void branch below then records it.
                        args = new Object[]{Base64.getEncoder().encodeToString(update.getFileInfo().getFileName().getName()) + " " + update.getFileInfo().getFileState()};
                        break;
                }
                // Only void methods are recorded, so getter calls never appear in the list.
                if (method.getReturnType() == void.class) {
                    record(method.getName(), args);
                }
                // Boolean methods get false, because a null result cannot unbox to boolean; every
                // other non-void method gets null.
                return method.getReturnType() == boolean.class ? (Object) false : null;
            });

    private synchronized void record(String name, Object[] args) {
        Object first = args == null ? "" : args[0];
        // An OperationResult becomes its kind and detail code, as in "onSynchronizeDone OK 0";
        // trim drops the trailing space when a call has no arguments.
        calls.add((name + " " + (first instanceof OperationResult ? ((OperationResult) first).getKind() + " " + ((OperationResult) first).getDetail().getCode() : first)).trim());
    }

    /**
     * Waits until the controller heard count calls in all (they arrive on other threads).
     */
    private void await(int count) throws InterruptedException {
        // Up to 1000 polls with a 10 ms sleep each, about ten seconds before the AssertionError
        // lists what arrived.
        for (int i = 0; i < 1000; i++) {
            // Runs anything posted to the main looper, so callbacks queued there are delivered.
            ShadowLooper.idleMainLooper();
            // Locks the same monitor as record, so the size is read consistently with concurrent
            // adds.
            synchronized (this) {
                if (calls.size() >= count) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(count + " calls expected: " + calls);
    }

    @Before
    public void setUp() throws Exception {
        server = new TelmerexServer("client-1", "secret-1");
        session = new BackendSession();
        session.setController(controller);
        session.initialize("3.0.5.0");
        session.setServerUrl(server.url());
        session.setTrust(true, new Certificate[]{TelmerexServer.certificate()});
        session.setUsername("client-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void initiateRegistration() throws Exception {
        session.requestRegistration(5L, "push-1", PushTokenType.FCM, USER, new RfInterfaces(true, false, false), ConfirmationMethod.EMAIL);
        // Waits for exactly one more call, the success or failure callback of this registration.
        await(calls.size() + 1);
    }

    @Test
    public void syncDeliversBothFilesAndTheirOperationsOverSeveralRounds() throws Exception {
        // Two files for the same user, named {1} and {2}, the names that appear Base64 encoded in
        // the expected calls.
        server.addFile(USER, 42, "door", new byte[]{1}, "Front door", new byte[]{9, 9}, new byte[16]);
        server.addFile(USER, 42, "door", new byte[]{2}, "Back door", new byte[20], new byte[16]);
        session.setPassword("secret-1");
        initiateRegistration();
        session.completeRegistration(server.tokenFor(USER));
        // Two calls cover the start and the completion of registration; clearing them leaves only
        // the sync calls for the assert below.
        await(2);
        calls.clear();

        session.startSync(false);
        await(11);
        // Both files are first reported as deployInProgress, then each is deployed with one plugin
        // command and reported as deployed, in turn across several rounds.
        assertEquals(List.of("clearSentLcMessages",
                "handleFileUpdate AQ== deployInProgress", "handleFileUpdate Ag== deployInProgress", "clearSentLcMessages",
                "sendPluginCommand LC_DEPLOY_2 AQ==", "clearSentLcMessages",
                "handleFileUpdate AQ== deployed", "sendPluginCommand LC_DEPLOY_2 Ag==", "clearSentLcMessages",
                "handleFileUpdate Ag== deployed", "onSynchronizeDone OK 0"), calls);
    }

    @Test
    public void httpErrorAndUnpinnedCertificateMapToTheirSdkErrors() throws Exception {
        session.setPassword("not-the-secret");
        initiateRegistration();
        // The wrong password makes the server answer 401, which is mapped to BACKEND_HTTP_ERROR
        // with that status.
        assertEquals("onRegistrationInitFailed BACKEND_HTTP_ERROR 401", calls.get(0));

        // An empty pinned set rejects the server's certificate; the list still holds the first
        // failure, so this one is at index 1.
        session.setTrust(true, new Certificate[0]);
        initiateRegistration();
        assertEquals("onRegistrationInitFailed BACKEND_ERROR " + ErrorCode.HTTP_SSL_PINNING.getCode(), calls.get(1));
    }
}
