/*
 * Tests the unlock entry points of CynefenSDKAccess: unlock by pass and access point id, and
 * unlock of the nearest BLE access point. It uses an in-process server with one site holding an
 * internet door, a two-factor door, two BLE reader doors and a control-lock gate. setUp registers
 * the site and pass on the server, initialises the SDK with the server's urls and redeems the
 * pass, so it is stored before any unlock. Results are gathered and awaited with
 * CynefenBLEServiceTest's helpers. The server's unlocks list shows which door was opened by which
 * pass.
 */
package com.cynefen.sdk;

import static com.cynefen.sdk.CynefenBLEServiceTest.ended;
import static com.cynefen.sdk.CynefenBLEServiceTest.redeem;
import static com.cynefen.sdk.CynefenBLEServiceTest.runUntil;
import static com.cynefen.sdk.CynefenBLEServiceTest.states;
import static com.cynefen.sdk.enums.AccessPointCommunicationState.AUTHENTICATE;
import static com.cynefen.sdk.enums.AccessPointCommunicationState.COMMUNICATING;
import static com.cynefen.sdk.enums.AccessPointCommunicationState.CONNECTING;
import static com.cynefen.sdk.enums.AccessPointCommunicationState.FAILED;
import static com.cynefen.sdk.enums.AccessPointCommunicationState.SCANNING;
import static com.cynefen.sdk.enums.AccessPointCommunicationState.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.hardware.biometrics.BiometricManager;
import android.content.Context;
import android.content.Intent;

import com.cynefen.ble.CynefenReader;
import com.cynefen.sdk.access.CynefenSDKAccess;
import com.cynefen.sdk.localauthentication.CynefenLocalAuthenticationErrors;
import com.cynefen.sdk.localauthentication.ui.activity.AuthenticationActivity;
import com.cynefen.sdk.model.CynefenConfiguration;
import com.cynefen.sdk.model.CynefenResult;
import com.cynefen.sdk.onair.model.CynefenOnairPass;
import com.cynefen.server.CynefenServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The plain runner is enough here: these tests wait for a final state and never advance the clock
 * to a timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class CynefenSDKAccessTest {
    private static final String PASS_ID = "ann@example.com";
    private CynefenServer server;
    private CynefenSDKAccess access;
    /**
     * Ids returned by the server for the access points the tests unlock; the back door's id is not
     * kept.
     */
    private String frontDoor;
    private String vault;
    private String sideDoor;
    private String gate;
    private CynefenOnairPass pass;

    @Before
    public void setUp() throws Exception {
        server = new CynefenServer("client", "secret");
        int lobby = server.addSite("Lobby");
        // The third argument marks two-factor doors, the fourth a BLE reader UID, the fifth a
        // control-lock serial; the front door has none of these.
        frontDoor = server.addAccessPoint(lobby, "Front door", false, null, null, null);
        vault = server.addAccessPoint(lobby, "Vault", true, null, null, null);
        sideDoor = server.addAccessPoint(lobby, "Side door", false, "a1b2c3d4", null, null);
        // The back door's reader is never placed in range, so it is one of the pass's readers that
        // the nearest-reader test must pass over.
        server.addAccessPoint(lobby, "Back door", false, "e5f6a7b8", null, null);
        gate = server.addAccessPoint(lobby, "Gate", false, null, "c0ffee01", "lockB");
        server.addPass(PASS_ID, "1234", lobby);
        // init must come after the server is built, for its urls, and before redeem, which calls
        // that server.
        CynefenSDK.getInstance().init(RuntimeEnvironment.getApplication(), new CynefenConfiguration(
                "client", "secret", true, false, server.url(), server.apiUrl(), null));
        // Redeeming stores the pass locally; unlocks for a pass id that was never redeemed fail
        // before reaching the server.
        pass = redeem(PASS_ID, "1234");
        access = CynefenSDKAccess.getInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits up to 20 seconds; the third argument of unlockAccessPoint is passed as null.
     */
    private List<CynefenResult> unlock(String passId, String accessPointId) throws InterruptedException {
        List<CynefenResult> results = new CopyOnWriteArrayList<>();
        access.unlockAccessPoint(passId, accessPointId, null, results::add);
        runUntil(() -> ended(results), 20);
        return results;
    }

    @Test
    public void unlockAccessPointOpensAnInternetDoorThroughTheServer() throws Exception {
        // An internet door reports no scanning or connecting, and the server records the unlock as
        // the access point id followed by " by " and the pass id.
        assertEquals(List.of(COMMUNICATING, SUCCESS), states(unlock(PASS_ID, frontDoor)));
        assertEquals(List.of(frontDoor + " by " + PASS_ID), server.unlocks());

        // A pass that was never redeemed gives a single FAILED result with the local-storage
        // error, and no server call is made.
        List<CynefenResult> results = unlock("bob@example.com", frontDoor);
        assertEquals(List.of(FAILED), states(results));
        assertEquals(CynefenErrors.getSdkAccessPointNotFoundInLocalStorage(), results.get(0).getError());

        // The local copy of the pass stays, so the unlock reaches the server, which now answers
        // 404; that code appears on the FAILED result.
        server.removePass(PASS_ID);
        results = unlock(PASS_ID, frontDoor);
        assertEquals(List.of(COMMUNICATING, FAILED), states(results));
        assertEquals(404, results.get(1).getError().getErrorCode());
    }

    /** Answers the device credential screen that the two-factor unlock started. */
    private List<CynefenResult> unlockAuthenticatingWith(int resultCode) throws InterruptedException {
        List<CynefenResult> results = new CopyOnWriteArrayList<>();
        access.unlockAccessPoint(PASS_ID, vault, null, results::add);
        // Unlocking the two-factor vault starts AuthenticationActivity through the application,
        // and getNextStartedActivity takes that intent off the shadow's queue.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the activity's lifecycle, during which it starts the device credential
        // screen. receiveResult then hands that screen the given result code, standing in for the
        // user.
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class, started).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), resultCode, null);
        runUntil(() -> ended(results), 20);
        return results;
    }

    @Test
    public void aTwoFactorDoorWithoutBiometricsOpensOnlyAfterTheDeviceCredentialIsConfirmed() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        // A secure device without biometric authentication is the case where the activity goes to
        // the device credential screen.
        shadowOf(keyguard).setIsDeviceSecure(true);
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(false);

        // Confirming the credential adds AUTHENTICATE before the usual internet-door sequence.
        assertEquals(List.of(AUTHENTICATE, COMMUNICATING, SUCCESS), states(unlockAuthenticatingWith(Activity.RESULT_OK)));
        assertEquals(List.of(vault + " by " + PASS_ID), server.unlocks());

        // Cancelling ends at FAILED with the cancel error, and the unlock count stays at the 1
        // from the first attempt.
        List<CynefenResult> results = unlockAuthenticatingWith(Activity.RESULT_CANCELED);
        assertEquals(List.of(AUTHENTICATE, FAILED), states(results));
        assertEquals(CynefenLocalAuthenticationErrors.getSdkLocalAuthenticationCancel(), results.get(1).getError());
        assertEquals(1, server.unlocks().size());

        // The device credential is removed before its screen comes up: the screen fails and closes.
        List<CynefenResult> withoutCredential = new CopyOnWriteArrayList<>();
        access.unlockAccessPoint(PASS_ID, vault, null, withoutCredential::add);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The device stops being secure after the intent is captured but before the activity is
        // built, so the activity sees no device credential when it starts.
        shadowOf(keyguard).setIsDeviceSecure(false);
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class, started).setup().get();
        assertEquals(List.of(AUTHENTICATE, FAILED), states(withoutCredential));
        assertEquals(CynefenLocalAuthenticationErrors.getSdkLocalIntentNull(), withoutCredential.get(1).getError());
        // The activity finishes itself after reporting the failure, and no unlock reaches the
        // server.
        assertTrue(activity.isFinishing());
        assertEquals(1, server.unlocks().size());
    }

    @Test
    public void unlockAccessPointOpensABLEReaderAndAControlLockWithTheServersCommand() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The reader is given the redeemed pass's own BLE credential, so it accepts what the SDK
        // sends for the side door.
        CynefenReader reader = CynefenReader.reader("a1b2c3d4", pass.getBleCredential());
        reader.placeInRange(-70);
        CynefenReader.controlLock("c0ffee01").placeInRange(-60);

        // The side door has a reader UID, so unlocking it by id goes through the BLE states and
        // opens the simulated reader once.
        assertEquals(List.of(SCANNING, CONNECTING, COMMUNICATING, SUCCESS), states(unlock(PASS_ID, sideDoor)));
        assertEquals(1, reader.openings());

        // The gate's unlock also runs over BLE. The server's record is awaited separately with
        // runUntil rather than assumed to be present when SUCCESS arrives.
        assertEquals(List.of(SCANNING, CONNECTING, COMMUNICATING, SUCCESS), states(unlock(PASS_ID, gate)));
        runUntil(() -> !server.unlocks().isEmpty(), 20);
        assertEquals(List.of(gate + " by " + PASS_ID), server.unlocks());
    }

    @Test
    public void unlockNearestBLEAccessPointOpensTheOneOfTheStoredPassesReadersInRange() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CynefenReader reader = CynefenReader.reader("a1b2c3d4", pass.getBleCredential());
        reader.placeInRange(-70);

        List<CynefenResult> results = new CopyOnWriteArrayList<>();
        // Only the side door's reader is in range; the back door's reader is not placed, and the
        // one opening shows the side door's reader was used.
        access.unlockNearestBLEAccessPoint(null, results::add);
        runUntil(() -> ended(results), 20);
        assertEquals(List.of(SCANNING, CONNECTING, COMMUNICATING, SUCCESS), states(results));
        assertEquals(1, reader.openings());
    }
}
