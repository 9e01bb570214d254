/*
 * Tests the BLE unlock and control-lock configuration services against an in-process server and
 * simulated readers, under a runner that moves java.util.Timer work onto the main looper. Each
 * test builds a credential and starts a service whose callbacks all add to one thread-safe list.
 * It then drives the main looper with runUntil until the last reported state is SUCCESS or FAILED.
 * Timeouts are checked by advancing the looper clock 30 seconds after an attempt. The static
 * helpers runUntil, ended, states and redeem are also imported by CynefenSDKAccessTest.
 */
package com.cynefen.sdk;

import static com.cynefen.sdk.enums.AccessPointCommunicationState.COMMUNICATING;
import static com.cynefen.sdk.enums.AccessPointCommunicationState.CONNECTING;
import static com.cynefen.sdk.enums.AccessPointCommunicationState.FAILED;
import static com.cynefen.sdk.enums.AccessPointCommunicationState.SCANNING;
import static com.cynefen.sdk.enums.AccessPointCommunicationState.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.cynefen.ble.CynefenReader;
import com.cynefen.sdk.ble.CynefenBLEErrors;
import com.cynefen.sdk.ble.CynefenBLEService;
import com.cynefen.sdk.ble.CynefenConfigurationBLEService;
import com.cynefen.sdk.ble.models.CynefenBLECredential;
import com.cynefen.sdk.ble.models.ReaderData;
import com.cynefen.sdk.enums.AccessPointCommunicationState;
import com.cynefen.sdk.enums.DoorType;
import com.cynefen.sdk.interfaces.IOnExternalCredentialsProcessedListener;
import com.cynefen.sdk.interfaces.IOnExternalCredentialsReceivedListener;
import com.cynefen.sdk.interfaces.IOnRequestExternalCredentials;
import com.cynefen.sdk.model.AccessPointPath;
import com.cynefen.sdk.model.CynefenConfiguration;
import com.cynefen.sdk.model.CynefenControlLockConfigRequestBody;
import com.cynefen.sdk.model.CynefenError;
import com.cynefen.sdk.model.CynefenResult;
import com.cynefen.sdk.onair.interfaces.IOnControlLockConfigListener;
import com.cynefen.sdk.onair.interfaces.IOnControlLockConfigSaveListener;
import com.cynefen.sdk.onair.interfaces.IOnRedeemPassListener;
import com.cynefen.sdk.onair.model.CynefenControlLockConfigResponse;
import com.cynefen.sdk.onair.model.CynefenOnairPass;
import com.cynefen.sdk.onair.model.CynefenTokens;
import com.cynefen.sdk.onair.repository.CynefenSDKOnair;
import com.cynefen.server.CynefenServer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * With this runner the SDK's timers post to the main looper, so idleFor on that looper fires the
 * service's timeouts without real waiting.
 */
@RunWith(LooperTimerTestRunner.class)
public class CynefenBLEServiceTest {
    /**
     * The same UID goes to the simulated reader and to the credential's ReaderData, so the
     * service's scan finds a reader the credential names.
     */
    private static final String READER_UID = "a1b2c3d4";
    private CynefenServer server;

    @Before
    public void setUp() throws Exception {
        // The server must exist before init, because the configuration takes its url and apiUrl;
        // each test gets a fresh server, stopped in tearDown.
        server = new CynefenServer("client", "secret");
        CynefenSDK.getInstance().init(RuntimeEnvironment.getApplication(), new CynefenConfiguration(
                "client", "secret", true, false, server.url(), server.apiUrl(), null));
        // The scan and connect permissions and an enabled adapter are set for every test, since
        // all three tests use Bluetooth.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds. */
    public static void runUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The deadline is in wall-clock time, and the 1000L keeps the product in long arithmetic.
        // With seconds 0 the loop does not run, so the caller sees only what the service reported
        // before runUntil was called.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Each pass advances the looper's clock 10 ms and also sleeps 10 ms of real time.
            // Posted tasks and delayed timers then run in step, while replies from the server on
            // other threads have time to arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * An empty list counts as not ended; otherwise only the last result's state is checked, so
     * earlier FAILED entries would not end the wait.
     */
    static boolean ended(List<CynefenResult> results) {
        return !results.isEmpty() && (results.get(results.size() - 1).getCommunicationState() == SUCCESS
                || results.get(results.size() - 1).getCommunicationState() == FAILED);
    }

    /**
     * Keeps arrival order, so tests can compare the whole sequence of states with one
     * assertEquals.
     */
    static List<AccessPointCommunicationState> states(List<CynefenResult> results) {
        List<AccessPointCommunicationState> states = new ArrayList<>();
        for (CynefenResult result : results) states.add(result.getCommunicationState());
        return states;
    }

    /**
     * Bridges the listener to a future. A failure surfaces from get as an ExecutionException
     * wrapping an AssertionError that carries the CynefenError. No answer within 20 seconds gives
     * a TimeoutException.
     */
    static CynefenOnairPass redeem(String passId, String passCode) throws Exception {
        CompletableFuture<CynefenOnairPass> redeemed = new CompletableFuture<>();
        CynefenSDKOnair.getInstance().redeemPass(passId, passCode, new IOnRedeemPassListener() {
            @Override
            public void onSuccess(CynefenOnairPass pass) {
                redeemed.complete(pass);
            }

            @Override
            public void onFailed(CynefenError error) {
                redeemed.completeExceptionally(new AssertionError(error));
            }
        });
        return redeemed.get(20, TimeUnit.SECONDS);
    }

    /**
     * Builds a credential for one reader at access point "3" of site "1", typed WAVELYNX. Both
     * callbacks passed to the service and to unlockDoor add to the same list, so connection and
     * unlock states interleave in one sequence.
     */
    private List<CynefenResult> unlock(String credential, int seconds) throws InterruptedException {
        CynefenBLECredential bleCredential = new CynefenBLECredential("7", credential, Collections.singletonList(new ReaderData(
                READER_UID, new AccessPointPath("3", "1", "ann@example.com"), DoorType.WAVELYNX, "Wavelynx")), 30, -85);
        List<CynefenResult> results = new CopyOnWriteArrayList<>();
        new CynefenBLEService(List.of(bleCredential), results::add, null).unlockDoor(true, null, results::add);
        runUntil(() -> ended(results), seconds);
        return results;
    }

    @Test
    public void unlockDoorOpensTheReaderOnlyWithTheCredentialItHolds() throws Exception {
        // The reader accepts only "credential-1", which is how the second unlock below is made to
        // fail.
        CynefenReader reader = CynefenReader.reader(READER_UID, "credential-1");
        reader.placeInRange(-60);

        List<CynefenResult> results = unlock("credential-1", 10);
        assertEquals(List.of(SCANNING, CONNECTING, COMMUNICATING, SUCCESS), states(results));
        // Index 3 is the SUCCESS result, and it carries the access point id "3" taken from the
        // credential's AccessPointPath.
        assertEquals("3", results.get(3).getAccessPointPath().getAccessPointId());
        assertEquals(1, reader.openings());

        // A wrong credential still connects and communicates, then fails; the opening count stays
        // 1.
        results = unlock("credential-2", 10);
        assertEquals(List.of(SCANNING, CONNECTING, COMMUNICATING, FAILED), states(results));
        assertEquals(1, reader.openings());

        // A link the reader drops ends the attempt once: no timeout follows.
        reader.refuseLinks();
        results = unlock("credential-1", 10);
        // Advancing past 30 seconds is what shows no timeout result follows the disconnect: the
        // list would otherwise grow a fourth entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(List.of(SCANNING, CONNECTING, FAILED), states(results));
        // The third result is the FAILED one, and it carries the disconnection error rather than a
        // timeout error.
        assertEquals(CynefenBLEErrors.getBleDeviceDisconnected(), results.get(2).getError());
        assertEquals(1, reader.openings());
    }

    @Test
    public void unlockDoorTimesOutAfterThirtySecondsWithNoReaderInRange() throws Exception {
        // No reader is in range and seconds is 0, so runUntil returns at once and only SCANNING
        // has been reported.
        List<CynefenResult> results = unlock("credential-1", 0);
        assertEquals(List.of(SCANNING), states(results));
        // Advancing the looper 30 seconds fires the service's timer, which ends the attempt with
        // the timed-out error at index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(List.of(SCANNING, FAILED), states(results));
        assertEquals(CynefenBLEErrors.getBleAuthenticationTimedOut(), results.get(1).getError());
    }

    @Test
    public void configureAccessPointHandsTheServersConfigurationToTheControlLockAndSavesIt() throws Exception {
        // The gate has no reader UID but a control-lock serial and a lock name.
        // CynefenSDKOnairTest shows such an access point reported as ALLEGION.
        int yard = server.addSite("Yard");
        String gate = server.addAccessPoint(yard, "Gate", false, null, "c0ffee01", "lockB");
        server.addPass("ann@example.com", "1234", yard);
        CynefenSDKOnair onair = CynefenSDKOnair.getInstance();
        // Redeeming gives the tokens used for the config calls and the pass's own BLE credential
        // and user id.
        CynefenOnairPass pass = redeem("ann@example.com", "1234");
        CynefenTokens tokens = pass.getCynefenOnairPassCredentials().getTokens();
        // The simulated control lock uses the same serial as the gate's ReaderData, so the service
        // can find it.
        CynefenReader.controlLock("c0ffee01").placeInRange(-50);

        CynefenBLECredential credential = new CynefenBLECredential(pass.getCynefenOnairPassCredentials().getUserId(), pass.getBleCredential(),
                Collections.singletonList(new ReaderData("c0ffee01", new AccessPointPath(gate, String.valueOf(yard), pass.getPassId()), DoorType.ALLEGION, "lockB")), 30, -85);
        List<CynefenResult> results = new CopyOnWriteArrayList<>();
        // The service asks the app for data from the server through IOnRequestExternalCredentials.
        // requestCredentials turns the lock's request JSON into a request body and fetches the
        // configuration. provideResponse then saves the encrypted configuration the lock returns.
        // Either server failure is passed back through the matching onFailed.
        new CynefenConfigurationBLEService(List.of(credential), results::add, new IOnRequestExternalCredentials() {
            @Override
            public void requestCredentials(String accessPointId, String requestData, IOnExternalCredentialsReceivedListener received) {
                // The request arrives as a JSON string and the response goes back as one, so Gson
                // converts in both directions.
                onair.controlLockConfig(tokens, accessPointId, new Gson().fromJson(requestData, CynefenControlLockConfigRequestBody.class), new IOnControlLockConfigListener() {
                    @Override
                    public void onSuccess(CynefenControlLockConfigResponse response) {
                        received.onReceived(new Gson().toJson(response));
                    }

                    @Override
                    public void onFailed(CynefenError error) {
                        received.onFailed(error);
                    }
                });
            }

            @Override
            public void provideResponse(String accessPointId, String requestData, String encryptedConfig, IOnExternalCredentialsProcessedListener processed) {
                onair.controlLockConfigSave(tokens, accessPointId, encryptedConfig, new IOnControlLockConfigSaveListener() {
                    @Override
                    public void onSuccess() {
                        processed.onProcessed();
                    }

                    @Override
                    public void onFailed(CynefenError error) {
                        processed.onFailed(error);
                    }
                });
            }
        }).configureAccessPoint(null, results::add);

        // Waits for both the final state and the server's record of the saved configuration, since
        // each is checked on its own.
        runUntil(() -> ended(results) && server.configuredControlLocks().contains(gate), 20);
        // Unlike unlockDoor, configuration reports no SCANNING state before CONNECTING.
        assertEquals(List.of(CONNECTING, COMMUNICATING, SUCCESS), states(results));
        assertTrue(server.configuredControlLocks().contains(gate));
    }
}
