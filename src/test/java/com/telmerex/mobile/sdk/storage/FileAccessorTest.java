/*
 * Checks FileAccessor's storage of plugin files in the PLUGIN_FILES table. deploy builds a file
 * from a deploy-request entry and saves it between beginTransaction, prepareCommit and commit. The
 * tests then reopen the store through a new accessor, alter stored bytes, open a file for writing
 * twice, delete it, and check that a file left in the plugin folder is taken over on open. Every
 * accessor is given software protection before use.
 */
package com.telmerex.mobile.sdk.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.storage3.DatabaseHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class FileAccessorTest {
    private static final byte[] DATA = "door 12, floor 3, wing B, rw key".getBytes();
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a new accessor each time, so reopening can only see what was committed.
     */
    private FileAccessor open() throws FileAccessException {
        FileAccessor accessor = new FileAccessor(context);
        accessor.setSecurityCategory(PluginSecurityCategory.SW_PROTECTION);
        return accessor;
    }

    // A main file as a deploy request lists it.
    private static JSONObject entry(FileName name) throws Exception {
        String none = Base64.getEncoder().encodeToString(new byte[16]);
        JSONObject entry = new JSONObject().put("fileName", FileName.toJson(name)).put("fileType", 1).put("fileSize", 64)
                .put("rfInterfaces", new JSONObject().put("bleCentral", true).put("blePeripheral", false).put("hce", false))
                .put("keyDeriveInfo", none).put("keyK2EHash", none).put("keyK2ROHash", none).put("keyK2RWHash", none)
                .put("keyK2WOHash", none).put("data", Base64.getEncoder().encodeToString(DATA));
        return entry;
    }

    private static FileHandle deploy(FileAccessor accessor, FileName name) throws Exception {
        FileHandle handle = accessor.createFile(entry(name), name);
        // Saving happens inside a transaction that must pass prepareCommit before commit; the same
        // order is used for the delete in the second test.
        accessor.beginTransaction();
        accessor.saveFile(handle);
        accessor.prepareCommit();
        accessor.commit();
        return handle;
    }

    @Test
    public void aStoredFileReadsBackAfterReopeningAndAnAlteredRecordIsRefused() throws Exception {
        FileName name = new FileName(42, new byte[]{1, 2, 3});
        FileAccessor accessor = open();
        FileHandle saved = deploy(accessor, name);
        accessor.close();

        accessor = open();
        assertTrue(accessor.listFileNames().contains(name));
        // The boolean is the writer flag exercised in the second test: two true opens of the same
        // file conflict, so this open is a read-only one.
        FileHandle read = accessor.open(name, false);
        assertTrue(read.isMainFile());
        assertArrayEquals(DATA, read.readData(0, DATA.length));
        assertArrayEquals(saved.getPrecondition(), read.getPrecondition());
        assertTrue(read.getRfInterfaces().isBleCentralSupported());

        SQLiteDatabase db = DatabaseHelper.getInstance(context, "plugin.db", 1).getQuaternaryDatabase();
        try (Cursor cursor = db.rawQuery("SELECT record FROM PLUGIN_FILES WHERE id = ?", new String[]{name.toString()})) {
            assertTrue(cursor.moveToFirst());
            byte[] record = cursor.getBlob(0);
            // Flips one bit at the middle byte of the stored record, which must make the next open
            // fail with FileAccessException.
            record[record.length / 2] ^= 1;
            db.execSQL("UPDATE PLUGIN_FILES SET record = ? WHERE id = ?", new Object[]{record, name.toString()});
        }
        try {
            accessor.open(name, false);
            fail("an altered file was read");
        } catch (FileAccessException expected) {
        }
    }

    @Test
    public void aSecondWriterIsRefusedAndADeletedFileIsGone() throws Exception {
        FileName name = new FileName(42, new byte[]{4, 5});
        FileAccessor accessor = open();
        deploy(accessor, name);

        accessor.open(name, true);
        try {
            // A second writer on the same file is refused until close releases the first, after
            // which the write open below succeeds.
            accessor.open(name, true);
            fail("two writers on one file");
        } catch (ConcurrentAccessException expected) {
        }
        accessor.close();
        accessor.open(name, true);

        accessor.beginTransaction();
        accessor.deleteFile(name);
        accessor.prepareCommit();
        accessor.commit();
        assertFalse(accessor.listFileNames().contains(name));
        try {
            accessor.open(name, false);
            fail("a deleted file was found");
        } catch (FileNotStoredException expected) {
        }
    }

    @Test
    public void filesLeftInThePluginFolderAreTakenOver() throws Exception {
        FileName name = new FileName(7, new byte[]{9});
        File folder = new File(context.getFilesDir(), "telmerex");
        folder.mkdirs();
        // The left-over file is named after the Base64 of the name bytes, so {9} becomes CQ==.
        File left = new File(folder, Base64.getEncoder().encodeToString(name.getBytes()));
        // Serialized with a separate accessor that has no security category set.
        Files.write(left.toPath(), FileHandle.serialize(new FileAccessor(context).createFile(entry(name), name)));

        FileAccessor accessor = open();
        assertArrayEquals(DATA, accessor.open(name, false).readData(0, DATA.length));
        // Once taken over, the file is gone from the folder and its data is read from the store.
        assertFalse(left.exists());
    }
}
