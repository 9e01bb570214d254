/*
 * The host's part of the app's start (README, "Start"): runs the app under Robolectric, the
 * Android host here. The stand-in servers come up on 127.0.0.1, MainApplication boots from the
 * manifest, the user grants the permissions the app asks for, a Cynefen reader is in range, and a
 * console (ReactConsole) on standard input does what the app's JavaScript would do.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.cynefen.ble.CynefenReader;
import com.cynefen.server.CynefenServer;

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

@RunWith(RobolectricTestRunner.class)
public class ConsoleHost {
    static final String CLIENT_ID = "client";
    static final String CLIENT_SECRET = "secret";
    static final String PASS_ID = "ann@example.com";
    static final String PASS_CODE = "1234";
    static final String READER_UID = "a1b2c3d4";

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
        try {
            Application application = RuntimeEnvironment.getApplication();
            ReactConsole console = open(application, cynefen);
            System.out.println("Cynefen servers: auth " + cynefen.url() + " api " + cynefen.apiUrl()
                    + ", client " + CLIENT_ID + " / " + CLIENT_SECRET + ", pass " + PASS_ID + " code " + PASS_CODE);
            console.run(new BufferedReader(new InputStreamReader(System.in)), System.out);
        } finally {
            cynefen.stop();
        }
    }

    /** Makes the world the app starts in, and the console on its modules. */
    static ReactConsole open(Application application, CynefenServer cynefen) {
        Robolectric.setupContentProvider(LocalFilesProvider.class, LocalFilesProvider.AUTHORITY);
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        int lobby = cynefen.addSite("Lobby");
        cynefen.addAccessPoint(lobby, "Front door", false, null, null, null);
        cynefen.addAccessPoint(lobby, "Side door", false, READER_UID, null, null);
        cynefen.addPass(PASS_ID, PASS_CODE, lobby);
        CynefenReader.reader(READER_UID, cynefen.bleCredential(PASS_ID)).placeInRange(-60);

        return new ReactConsole(application);
    }
}
