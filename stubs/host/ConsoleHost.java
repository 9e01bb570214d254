/*
 * The host's part of the app's start (README, "Start"): runs the app under Robolectric, the
 * Android host here. The stand-in servers come up on 127.0.0.1, MainApplication boots from the
 * manifest, the user grants the permissions the app asks for, a Cynefen reader is in range, and a
 * console (ReactConsole) on standard input does what the app's JavaScript would do. Its values
 * are the servers' URLs and the registration token the telmerex backend sent for the user, as a
 * confirmation message would.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.cynefen.ble.CynefenReader;
import com.cynefen.server.CynefenServer;
import com.telmerex.server.TelmerexServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ConsoleHost {
    static final String CLIENT_ID = "client";
    static final String CLIENT_SECRET = "secret";
    static final String PASS_ID = "ann@example.com";
    static final String PASS_CODE = "1234";
    static final String READER_UID = "a1b2c3d4";
    static final String USER = "ann";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ConsoleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        CynefenServer cynefen = new CynefenServer(CLIENT_ID, CLIENT_SECRET);
        TelmerexServer telmerex = new TelmerexServer(CLIENT_ID, CLIENT_SECRET);
        try {
            Application application = RuntimeEnvironment.getApplication();
            ReactConsole console = open(application, cynefen, telmerex);
            System.out.println("Cynefen servers: auth " + cynefen.url() + " api " + cynefen.apiUrl()
                    + ", client " + CLIENT_ID + " / " + CLIENT_SECRET + ", pass " + PASS_ID + " code " + PASS_CODE);
            System.out.println("Telmerex backend: " + telmerex.url() + ", client " + CLIENT_ID + " / " + CLIENT_SECRET
                    + ", two files held for user " + USER);
            console.run(new BufferedReader(new InputStreamReader(System.in)), System.out);
        } finally {
            cynefen.stop();
            telmerex.stop();
        }
    }

    /** Makes the world the app starts in, and the console on its modules. */
    static ReactConsole open(Application application, CynefenServer cynefen, TelmerexServer telmerex) {
        Robolectric.setupContentProvider(LocalFilesProvider.class, LocalFilesProvider.AUTHORITY);
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        int lobby = cynefen.addSite("Lobby");
        String frontDoor = cynefen.addAccessPoint(lobby, "Front door", false, null, null, null);
        String sideDoor = cynefen.addAccessPoint(lobby, "Side door", false, READER_UID, null, null);
        System.out.println("Cynefen site Lobby: Front door (access point " + frontDoor + ", over the internet), Side door ("
                + sideDoor + ", a BLE reader in range)");
        cynefen.addPass(PASS_ID, PASS_CODE, lobby);
        CynefenReader.reader(READER_UID, cynefen.bleCredential(PASS_ID)).placeInRange(-60);

        telmerex.addFile(USER, 1, "office", new byte[]{0x0A, (byte) 0xFF}, "Office door",
                "office data".getBytes(StandardCharsets.UTF_8), "office key".getBytes(StandardCharsets.UTF_8));
        telmerex.addFile(USER, 1, "garage", new byte[]{0x0B}, "Garage",
                "garage data".getBytes(StandardCharsets.UTF_8), "garage key".getBytes(StandardCharsets.UTF_8));

        ReactConsole console = new ReactConsole(application);
        console.addVariable("CYNEFEN_AUTH_URL", cynefen::url);
        console.addVariable("CYNEFEN_API_URL", cynefen::apiUrl);
        console.addVariable("BACKEND_URL", telmerex::url);
        console.addVariable("TOKEN", () -> telmerex.tokenFor(USER));
        return console;
    }
}
