/*
 * Exercises SdkStorage under Robolectric with a dynamic proxy for SdkController whose every method
 * returns a new DeviceInfo. Each test reopens storage through open(), which builds a new instance
 * over the same database, so values must come back from disk. Between opens, the tests edit the
 * backing SQLite table directly to check that an altered record is refused and that a store
 * failing its check is wiped. The third test fills a legacy record store with encrypted entries
 * and checks that backupAll converts them once. Every test calls emptyDatabase at the end.
 */
package com.telmerex.mobile.sdk.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.core2.SdkController;
import com.telmerex.mobile.sdk.crypto.CryptoHelper;
import com.telmerex.mobile.sdk.database.DatabaseHelper;
import com.telmerex.mobile.sdk.database.SqliteRecordStore;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.file2.PushTokenType;
import com.telmerex.mobile.sdk.file2.FileState;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.storage.StorageException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // The controller hands the storage the device's info for new tables.
    private final SdkController controller = (SdkController) Proxy.newProxyInstance(SdkController.class.getClassLoader(),
            new Class<?>[]{SdkController.class}, (proxy, method, args) -> new DeviceInfo());

    /**
     * Builds a new SdkStorage on every call, so calling it again acts like a restart that can only
     * see what reached the database.
     */
    private SdkStorage open() throws StorageException {
        SdkStorage storage = new SdkStorage(context, controller);
        storage.open();
        return storage;
    }

    @Test
    public void valuesReadBackAfterReopeningAndAnAlteredRecordIsRefused() throws Exception {
        SdkStorage storage = open();
        // A store that has just been opened reports software protection before anything has been
        // written to it.
        assertEquals(ProtectionLevel.SW_PROTECTION, storage.getCachedProtectionLevel());
        storage.setMobileAppId(42L);
        storage.savePushType(PushTokenType.FCM);
        storage.saveOsVersion("os-1");

        // The earlier instance is dropped here, so the three asserts below prove that the values
        // were persisted and not only held in memory.
        storage = open();
        assertEquals(42L, storage.getMobileAppId());
        assertEquals(PushTokenType.FCM, storage.readPushType());
        assertEquals("os-1", storage.readOsVersion());

        // flip one byte of the sealed user id
        SQLiteDatabase db = DatabaseHelper.getSecondaryInstance(context, "sdkstorage.db", 1).getWritableDatabase();
        // Reads the raw sealed row stored under id userId straight from the JDRJK table, bypassing
        // SdkStorage.
        try (Cursor cursor = db.rawQuery("SELECT id, record FROM JDRJK WHERE id = ?", new String[]{"userId"})) {
            assertTrue(cursor.moveToFirst());
            byte[] record = cursor.getBlob(1);
            // XOR with 1 flips only the lowest bit of the last byte, for example 0x10 becomes
            // 0x11, so the record keeps its length but no longer matches its seal.
            record[record.length - 1] ^= 1;
            db.execSQL("UPDATE JDRJK SET record = ? WHERE id = ?", new Object[]{record, "userId"});
        }
        storage = open();
        // The app id still reads back after the change, while readOsVersion throws
        // StorageException; the test expects exactly this split.
        assertEquals(42L, storage.getMobileAppId());
        try {
            storage.readOsVersion();
            fail("an altered record was read");
        } catch (StorageException expected) {
        }
        storage.emptyDatabase();
    }

    @Test
    public void aStoreThatFailsItsCheckIsWipedAndSetUpAgain() throws Exception {
        SdkStorage storage = open();
        storage.setMobileAppId(42L);
        // the files table's magic word holds another sealed value of that table
        SQLiteDatabase db = DatabaseHelper.getSecondaryInstance(context, "sdkstorage.db", 1).getWritableDatabase();
        // Copies the sealed record of row TSRIU over row VVZMW, so the row holds a well-formed
        // sealed value that belongs to a different entry.
        db.execSQL("UPDATE JDRJK SET record = (SELECT record FROM JDRJK WHERE id = 'TSRIU') WHERE id = 'VVZMW'");

        storage = open();
        // -1 is what getMobileAppId returns once the failed check has wiped the store and set it
        // up again; the 42 written earlier is gone.
        assertEquals(-1L, storage.getMobileAppId());
        // The wipe must not leave a transaction open on the shared connection that the test
        // obtained before reopening.
        assertFalse(db.inTransaction());
        storage.emptyDatabase();
    }

    @Test
    public void theLegacyStoreMigratesOnce() throws Exception {
        // The legacy store lives in helix.db, separate from sdkstorage.db, and holds two tables:
        // config entries and cards.
        SqliteRecordStore legacy = new SqliteRecordStore(new Object());
        legacy.attachPrimary(DatabaseHelper.getPrimaryInstance(context, "helix.db", 1));
        legacy.createTable("TABLE_CONFIG");
        legacy.createTable("TABLE_CARDS");
        byte[] iv = new byte[16];
        iv[0] = 7;
        // The IV is stored unencrypted under the key IV; every other legacy value below is
        // encrypted with a cipher built from that IV.
        legacy.putRecord("TABLE_CONFIG", new SimpleRecord("IV", iv));
        CryptoHelper cipher = new CryptoHelper();
        cipher.init(iv, new byte[16]);
        legacy.putRecord("TABLE_CONFIG", new SimpleRecord("GCM_TOKEN", cipher.encrypt(Serializer.serializeString("push-1"))));
        legacy.putRecord("TABLE_CONFIG", new SimpleRecord("KEY_REGISTERED", cipher.encrypt(new byte[]{1})));
        legacy.putRecord("TABLE_CONFIG", new SimpleRecord("KEY_WALLET_INSTANCE_ID", cipher.encrypt(Serializer.serializeString("instance-1"))));
        legacy.putRecord("TABLE_CONFIG", new SimpleRecord("KEY_DEVICEID", cipher.encrypt(utf8("{\"wallet\": 1}"))));
        legacy.putRecord("TABLE_CARDS", new SimpleRecord("app-1", cipher.encrypt(utf8("{\"walletAppId\": \"acme#door#7\","
                + " \"metadataVersion\": \"1\", \"appStatus\": \"DEPLOYED\", \"qualifier\": 1, \"metadata\": {\"name\": \"Door\"}}"))));

        SdkStorage storage = open();
        assertTrue(storage.isDatabaseValid());
        assertFalse(storage.isMigrated());
        storage.backupAll(1000L);
        assertTrue(storage.isMigrated());
        assertEquals("push-1", storage.readPushToken());
        // No push type was stored in the legacy store, yet the token under GCM_TOKEN is expected
        // to read back with type GCM.
        assertEquals(PushTokenType.GCM, storage.readPushType());
        assertTrue(storage.readRegistered());
        assertEquals("instance-1", storage.getMobileAppInstanceId());
        assertEquals(1000L, storage.getMobileAppId());
        List<SdkFile> cards = storage.readSdkFiles();
        assertEquals(1, cards.size());
        assertEquals(FileState.deployed, cards.get(0).getFileStatus());
        assertEquals(7, cards.get(0).getFileIdentifier().getProjectId());
        storage.emptyDatabase();

        // converted: the next start leaves the legacy store alone, and its cards are gone
        storage = open();
        // After emptyDatabase the new store is not valid, but isMigrated stays true, because the
        // legacy store now carries the converted marker checked below, so no second migration
        // runs.
        assertFalse(storage.isDatabaseValid());
        assertTrue(storage.isMigrated());
        // The conversion dropped the legacy cards table and wrote a single byte 1 under
        // TABLE_CONVERTED.
        assertFalse(legacy.hasTable("TABLE_CARDS"));
        assertArrayEquals(new byte[]{1}, legacy.getRecord("TABLE_CONVERTED", "KEY_STORAGE_CONVERTED").getPayload());
        storage.emptyDatabase();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
