/*
 * Exercises the access-control bridge module against a local test server under Robolectric. setUp
 * creates one site with two access points, only the second given a BLE reader id, plus one pass
 * with its code, and builds the module from its package. The module's calls settle asynchronously,
 * so settled() waits for the promise before any assertion; a pass must be redeemed after init
 * before it is listed or used to unlock.
 */
package com.DalviLio.cynefen;

import static com.cynefen.sdk.CynefenBLEServiceTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.DalviLio.TestPromise;
import com.cynefen.ble.CynefenReader;
import com.cynefen.sdk.CynefenErrors;
import com.cynefen.server.CynefenServer;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CynefenSDKPackageTest {
    private static final String PASS_ID = "ann@example.com";
    private CynefenServer server;
    private CynefenSDKModule module;
    private String frontDoor;

    @Before
    public void setUp() throws Exception {
        server = new CynefenServer("client", "secret");
        int lobby = server.addSite("Lobby");
        // Only the front door's returned id is kept, for the internet unlock; the side door is
        // reached through its reader id in the BLE test.
        frontDoor = server.addAccessPoint(lobby, "Front door", false, null, null, null);
        server.addAccessPoint(lobby, "Side door", false, "a1b2c3d4", null, null);
        server.addPass(PASS_ID, "1234", lobby);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        module = (CynefenSDKModule) new CynefenSDKPackage().createNativeModules(context).get(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static TestPromise settled(TestPromise promise) throws InterruptedException {
        // Waits only for a first settlement; resolved() then fails the test if there were more.
        runUntil(() -> promise.settled > 0, 20);
        return promise;
    }

    private TestPromise init(String clientId) throws InterruptedException {
        TestPromise promise = new TestPromise();
        module.init(clientId, "secret", server.url(), server.apiUrl(), promise);
        return settled(promise);
    }

    @Test
    public void initRejectsAnEmptyClientIdAndResolvesTheDeviceId() throws Exception {
        assertEquals("CynefenSDKModule", module.getName());
        TestPromise refused = init("");
        assertFalse(refused.resolved());
        assertEquals("INIT_ERROR", refused.code);

        TestPromise started = init("client");
        assertTrue(started.resolved());
        // The device id must be 32 lower-case hex characters; the value itself is the failure
        // message.
        assertTrue((String) started.value, ((String) started.value).matches("[0-9a-f]{32}"));
    }

    @Test
    public void aRedeemedPassIsListedAndOpensItsInternetDoor() throws Exception {
        init("client");
        TestPromise redeemed = new TestPromise();
        module.redeemPass(PASS_ID, "1234", redeemed);
        assertTrue(settled(redeemed).resolved());

        TestPromise passes = new TestPromise();
        module.getLocalPasses(passes);
        // Passes resolve as JSON text whose first entry carries the redeemed pass id.
        JsonArray list = JsonParser.parseString((String) settled(passes).value).getAsJsonArray();
        assertEquals(PASS_ID, list.get(0).getAsJsonObject().get("passId").getAsString());

        TestPromise opened = new TestPromise();
        module.unlockAccessPoint(PASS_ID, frontDoor, opened);
        assertTrue(settled(opened).resolved());
        // The server records exactly one unlock for the front door.
        assertEquals(1, server.unlocks().size());

        TestPromise unknown = new TestPromise();
        module.unlockAccessPoint(PASS_ID, "999", unknown);
        assertFalse(settled(unknown).resolved());
        // An id not among the stored access points rejects with the SDK's error code as a decimal
        // string.
        assertEquals(String.valueOf(CynefenErrors.getSdkAccessPointNotFoundInLocalStorage().getErrorCode()), unknown.code);
    }

    @Test
    public void unlockNearestBLEAccessPointOpensTheReaderInRange() throws Exception {
        init("client");
        TestPromise redeemed = new TestPromise();
        module.redeemPass(PASS_ID, "1234", redeemed);
        // The redeem result is JSON carrying the BLE credential that the simulated reader is built
        // with.
        String credential = JsonParser.parseString((String) settled(redeemed).value).getAsJsonObject().get("bleCredential").getAsString();
        // Only this test grants the scan and connect permissions and enables the adapter.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CynefenReader reader = CynefenReader.reader("a1b2c3d4", credential);
        reader.placeInRange(-70);

        TestPromise opened = new TestPromise();
        module.unlockNearestBLEAccessPoint(opened);
        assertTrue(settled(opened).resolved());
        // The reader in range counts exactly one opening.
        assertEquals(1, reader.openings());
    }
}
