/*
 * Drives the file command protocol on two paths: CommandHandler takes JSON operations (deploy,
 * read, write, delete) and answers with a status code, and CommandExecutor takes framed binary
 * commands from a Bluetooth reader. Before each test, setUp builds one software-protected
 * FileAccessor, one InterfaceRegistry and a handler over both. The second test gives the same
 * accessor and registry to an executor, so the file deployed through the handler is the one the
 * reader selects. On the test side, a SessionCodec keyed with the hash of RW_KEY computes the MACs
 * and answers the reader side should produce.
 */
package com.telmerex.mobile.sdk.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmerex.mobile.sdk.Recorder;
import com.telmerex.mobile.sdk.codec.SessionCodec;
import com.telmerex.mobile.sdk.config.PluginAddressingMode;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.control.CommandExecutor;
import com.telmerex.mobile.sdk.control.InterfaceManager;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.plugin.PluginCallback;
import com.telmerex.mobile.sdk.storage.FileAccessor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ReaderProtocolTest {
    /**
     * 32 bytes long, so the read at offset 16 with length 16 used below ends exactly at the end of
     * the data.
     */
    public static final byte[] DATA = "door 12, floor 3, wing B, rw key".getBytes();
    public static final byte[] RW_KEY = "reader rw key 01".getBytes();
    public static final FileName NAME = new FileName(42, new byte[]{1, 2, 3});

    private FileAccessor accessor;
    private InterfaceRegistry registry;
    private CommandHandler handler;

    @Before
    public void setUp() throws Exception {
        accessor = new FileAccessor(RuntimeEnvironment.getApplication());
        accessor.setSecurityCategory(PluginSecurityCategory.SW_PROTECTION);
        registry = new InterfaceRegistry();
        handler = new CommandHandler(accessor, registry);
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * An seOperation's command as the backend sends it: a main file whose read-write key hash is
     * that of RW_KEY.
     */
    public static JSONObject deployRequest(byte[] data) throws Exception {
        // keyK2RWHash carries the hash of RW_KEY, the same value the reader session uses as its
        // key, and keyDeriveInfo {9, 9} is returned to the reader by command 0xF0.
        JSONObject entry = new JSONObject().put("fileName", FileName.toJson(NAME)).put("fileType", 1).put("fileSize", 64)
                .put("rfInterfaces", new JSONObject().put("bleCentral", true).put("blePeripheral", false).put("hce", true))
                .put("keyDeriveInfo", b64(new byte[]{9, 9})).put("keyK2EHash", b64(new byte[16])).put("keyK2ROHash", b64(new byte[16]))
                .put("keyK2RWHash", b64(SessionCodec.hash(RW_KEY))).put("keyK2WOHash", b64(new byte[16])).put("data", b64(data));
        return request("LC_DEPLOY_2").put("fileList", new JSONArray().put(entry));
    }

    private static JSONObject request(String operation) throws Exception {
        // The fields every request shares: caller LC, apiVersion 3 and the main file name.
        return new JSONObject().put("operation", operation).put("caller", "LC").put("apiVersion", 3).put("mainFileName", FileName.toJson(NAME));
    }

    private static int code(JSONObject response) throws Exception {
        return response.getJSONObject("status").getInt("code");
    }

    @Test
    public void deployedFilesAreReadAndDeletedAndMalformedCommandsFail() throws Exception {
        // The expected status codes: data cut to 20 bytes gives 4, apiVersion 2 gives 3, and the
        // full deploy gives 0.
        assertEquals(4, code(handler.execute(deployRequest(Arrays.copyOf(DATA, 20)))));
        JSONObject wrongVersion = deployRequest(DATA).put("apiVersion", 2);
        assertEquals(3, code(handler.execute(wrongVersion)));
        assertEquals(0, code(handler.execute(deployRequest(DATA))));

        // Asks for 16 bytes from offset 16, which is the second half of DATA.
        JSONObject read = request("LC_READ_2").put("fileList",
                new JSONArray().put(new JSONObject().put("fileName", FileName.toJson(NAME)).put("dataOffset", 16).put("dataLength", 16)));
        JSONObject file = handler.execute(read).getJSONArray("fileList").getJSONObject(0);
        assertArrayEquals(Arrays.copyOfRange(DATA, 16, 32), Base64.getDecoder().decode(file.getString("data")));
        // a write whose offset and length add up past the long range is out of the file
        JSONObject write = request("LC_WRITE").put("fileName", FileName.toJson(NAME)).put("data", b64(new byte[16]))
                .put("dataOffset", Long.MAX_VALUE - 15);
        assertEquals(4, code(handler.execute(write)));

        JSONObject delete = request("LC_DELETE_2").put("fileList", new JSONArray().put(new JSONObject().put("fileName", FileName.toJson(NAME))));
        assertEquals(0, code(handler.execute(delete)));
        // The read that succeeded before the delete now answers 100.
        assertEquals(100, code(handler.execute(read)));
    }

    /**
     * Every command claims project id 7 in ProjectIdMode over BLE_CENTRAL; these values reappear
     * in the onFileSelected callback checked at the end.
     */
    private byte[] send(CommandExecutor executor, UUID reader, int command, byte[] data) {
        return executor.processCommand(7L, PluginAddressingMode.ProjectIdMode, PluginInterfaceSource.BLE_CENTRAL, reader,
                SessionCodec.frame((byte) command, data));
    }

    private static byte[] sealed(SessionCodec session, int sequence, int command, byte[] data) {
        // Appends the session MAC over sequence, command and data, the same form the executor
        // checks on input and uses on its answers.
        return ByteBuffer.allocate(data.length + SessionCodec.MAC).put(data).put(session.mac(sequence, (byte) command, data)).array();
    }

    private static byte[] body(byte[] answer) {
        // In each framed answer checked here, the first byte counts the bytes after it, followed
        // by the command and a status byte; body drops those three, so {4, 0xF0, 0, 9, 9} yields
        // {9, 9}.
        return Arrays.copyOfRange(answer, 3, answer.length);
    }

    @Test
    public void aReaderAuthenticatesWithTheFilesKeyAndReadsAndAWrongMacOrKeyEndsTheSession() throws Exception {
        assertEquals(0, code(handler.execute(deployRequest(DATA))));
        registry.addFile(NAME, true, false, false);
        Recorder recorder = new Recorder();
        CommandExecutor executor = new CommandExecutor(new InterfaceManager(RuntimeEnvironment.getApplication()), accessor,
                recorder.of(PluginCallback.class), registry);
        UUID reader = UUID.randomUUID();
        SessionCodec session = new SessionCodec();
        session.setKey(SessionCodec.hash(RW_KEY));

        // The select is an 8-byte long 5 followed by the file name bytes; the 5 comes back as the
        // second argument of onFileSelected.
        byte[] select = ByteBuffer.allocate(8 + NAME.getBytes().length).putLong(5).put(NAME.getBytes()).array();
        assertArrayEquals(new byte[]{2, 0x01, 0}, send(executor, reader, 0x01, select));
        assertArrayEquals(new byte[]{4, (byte) 0xF0, 0, 9, 9}, send(executor, reader, 0xF0, new byte[]{1}));
        byte[] challenge = body(send(executor, reader, 0xF1, new byte[0]));
        session.setChallenge(challenge);
        // The reader proves it holds the key by encrypting the challenge from 0xF1 under the hash
        // of RW_KEY.
        assertArrayEquals(new byte[]{2, 0x05, 0}, send(executor, reader, 0x05, SessionCodec.encrypt(SessionCodec.hash(RW_KEY), challenge)));
        byte[] random = new byte[16];
        random[0] = 5;
        // The answer to 0x0A must equal what startSession computes from the same random, so both
        // sides now share session state.
        assertArrayEquals(session.startSession(random), body(send(executor, reader, 0x0A, random)));

        byte[] window = {0, 16, 16};
        byte[] answer = send(executor, reader, 0x07, sealed(session, 0, 0x07, window));
        byte[] expected = ByteBuffer.allocate(17).put((byte) 0).put(DATA, 16, 16).array();
        // The answer is a 0 byte followed by DATA bytes 16 to 31, sealed at sequence 0; the write
        // below then uses sequence 1, so each exchange advances the sequence by one.
        assertArrayEquals(SessionCodec.frame((byte) 0x07, sealed(session, 0, 0x07, expected)), answer);

        byte[] write = {0, 0, 'D'};
        assertArrayEquals(SessionCodec.frame((byte) 0x03, sealed(session, 1, 0x03, new byte[]{0})), send(executor, reader, 0x03, sealed(session, 1, 0x03, write)));

        byte[] forged = sealed(session, 2, 0x07, window);
        forged[forged.length - 1] ^= 1;
        // A MAC with one bit flipped gives status 4; the correct MAC at sequence 2 then gives
        // status 2, because the failure ended the session.
        assertArrayEquals(new byte[]{2, 0x07, 4}, send(executor, reader, 0x07, forged));
        assertArrayEquals(new byte[]{2, 0x07, 2}, send(executor, reader, 0x07, sealed(session, 2, 0x07, window)));

        send(executor, reader, 0x01, select);
        send(executor, reader, 0xF0, new byte[]{1});
        send(executor, reader, 0xF1, new byte[0]);
        // After a fresh select and challenge, a wrong response to 0x05 is refused with status 4.
        assertArrayEquals(new byte[]{2, 0x05, 4}, send(executor, reader, 0x05, new byte[16]));
        // the reader connects with each select; its read to the end of the data and its write are reported
        assertEquals("PluginCallback.onFileSelected[" + reader + ", 5, " + PluginAddressingMode.ProjectIdMode + ", 7, "
                + PluginInterfaceSource.BLE_CENTRAL + "]", recorder.calls.get(0));
        assertTrue(recorder.calls.get(1).startsWith("PluginCallback.onFileUpdate"));
        assertTrue(recorder.calls.get(2).startsWith("PluginCallback.onFileTransfer"));
        // Entry 3 is not checked; five callbacks arrive in total.
        assertTrue(recorder.calls.get(4).startsWith("PluginCallback.onError"));
        assertEquals(5, recorder.calls.size());
    }
}
