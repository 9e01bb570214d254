/*
 * Runs PluginManagerImpl against simulated readers under Robolectric. setUp wires a recording
 * SdkController proxy, creates the plugin and sets software protection. It then deploys
 * ReaderProtocolTest's data through executeCommand and applies an activated, globally default
 * file. One test serves a BLE reader found through the controller's onReaderFound callback; the
 * other serves a card reader that sends APDUs to HceService through Android's messenger interface.
 * Both tests check that the file opens only while the matching RF interface is active.
 */
package com.telmerex.mobile.sdk.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.telmerex.mobile.sdk.codec.SessionCodec;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.hce.HceService;
import com.telmerex.mobile.sdk.model.ReaderAdvertisement;
import com.telmerex.mobile.sdk.model2.FileUpdate;
import com.telmerex.mobile.sdk.session.ReaderProtocolTest;
import com.telmerex.mobile.sdk.types.BleRole;
import com.telmerex.mobile.sdk.types.IdMode;
import com.telmerex.reader.BleReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerImplTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // the last arguments of each controller call
    private final Map<String, Object[]> calls = new HashMap<>();
    private final PluginManagerImpl transport = new PluginManagerImpl(context);

    @Before
    public void setUp() throws Exception {
        // The shadow Bluetooth adapter is switched on before the plugin is created.
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        transport.setController((SdkController) Proxy.newProxyInstance(SdkController.class.getClassLoader(), new Class<?>[]{SdkController.class},
                (proxy, method, args) -> {
                    calls.put(method.getName(), args);
                    // Controller methods that return boolean answer false, and all others return
                    // null.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        transport.createPlugin();
        transport.applySecurityCategory(ProtectionLevel.SW_PROTECTION);
        // the sync hands the deploy over as an seOperation, then the file is activated as default
        String deploy = Base64.getEncoder().encodeToString(ReaderProtocolTest.deployRequest(ReaderProtocolTest.DATA).toString().getBytes(StandardCharsets.UTF_8));
        JSONObject result = new JSONObject(new String(Base64.getDecoder().decode(transport.executeCommand(deploy)), StandardCharsets.UTF_8));
        assertEquals(0, result.getJSONObject("status").getInt("code"));
        SdkFile file = SdkFile.fromFileUpdate(FileUpdate.fromJson(new JSONObject("{\"fileInfo\": {\"fileName\": {\"namespace\": 42, \"name\": \"AQID\"},"
                + " \"fileStateSdk\": \"deployed\", \"metadataVersion\": 1}, \"targetPlugin\": \"PL1\", \"metadata\": {\"meta\": []}}")));
        file.setActivated(true);
        file.setGlobalDefault(true);
        // Both flags are set before the file state is applied, so the plugin holds an active
        // global default file.
        transport.applyFileState(file);
    }

    @Test
    public void aReaderIsServedUntilTheCentralIsDeactivated() throws Exception {
        // Activating the central role for mobile app id 0x1234 must succeed.
        assertTrue(transport.activateRfInterface(0x1234, IdMode.MobileAppIdMode, BleRole.BLE_CENTRAL));
        // The reader's id bytes 0x12, 0x34 carry the same value as the activated id 0x1234.
        BleReader reader = new BleReader(context, "00:00:00:00:00:01", new byte[]{0x12, 0x34}, ReaderProtocolTest.RW_KEY);
        reader.attach(transport);
        reader.advertise();
        // onReaderFound's second argument is the advertisement the plugin reported to the
        // controller, and connecting with it lets link and open proceed.
        transport.connectToFoundReader((ReaderAdvertisement) calls.get("onReaderFound")[1], 1000);
        reader.link();
        assertArrayEquals(ReaderProtocolTest.DATA, reader.open());

        // After deactivation the reader's next exchange throws, so the interface no longer
        // answers.
        transport.deactivateRfInterface(0x1234, IdMode.MobileAppIdMode, BleRole.BLE_CENTRAL);
        try {
            reader.exchange(SessionCodec.frame((byte) 0x01, new byte[0]));
            fail("an inactive interface answered");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aCardReaderOpensTheFileThroughHostCardEmulationWhileItIsActive() throws Exception {
        HceService service = Robolectric.setupService(HceService.class);
        Messenger hce = new Messenger(service.onBind(new Intent(HostApduService.SERVICE_INTERFACE)));
        List<byte[]> answers = new ArrayList<>();
        // Replies from the service arrive on the main looper and are queued here in the order they
        // arrive.
        Messenger nfc = new Messenger(new Handler(Looper.getMainLooper(), message -> answers.add(message.getData().getByteArray("data"))));
        // the NFC service's side: each APDU goes to the service and its answer comes back
        BleReader reader = new BleReader(context, "00:00:00:00:00:02", new byte[]{1}, ReaderProtocolTest.RW_KEY) {
            // Sends the APDU as the service's command message with the reply messenger set, then
            // idles the main looper so the service handles it and its reply is queued before the
            // first answer is taken.
            @Override
            public byte[] exchange(byte[] apdu) {
                Message message = Message.obtain(null, HostApduService.MSG_COMMAND_APDU);
                Bundle data = new Bundle();
                data.putByteArray("data", apdu);
                message.setData(data);
                message.replyTo = nfc;
                try {
                    hce.send(message);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
                return answers.remove(0);
            }
        };
        // An ISO 7816 SELECT by name (CLA 00, INS A4, P1 04) with a seven-byte application id.
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 7, (byte) 0xF0, 0, 0, 0, 0x54, 0x58, 0x01};
        // With no HCE interface active, the select gets 6A82, the not-found status word; after
        // activation it gets 9000, success.
        assertArrayEquals(new byte[]{0x6A, (byte) 0x82}, reader.exchange(select));
        assertTrue(transport.activateRfInterface(0x1234, IdMode.MobileAppIdMode, BleRole.HCE));
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, reader.exchange(select));
        // The file opens through HCE with the same data the deploy stored.
        assertArrayEquals(ReaderProtocolTest.DATA, reader.open());

        // the answers are out, so the deactivation ends the emulation
        transport.deactivateRfInterface(0x1234, IdMode.MobileAppIdMode, BleRole.HCE);
        // Deactivation brings back the not-found answer.
        assertArrayEquals(new byte[]{0x6A, (byte) 0x82}, reader.exchange(select));
    }
}
