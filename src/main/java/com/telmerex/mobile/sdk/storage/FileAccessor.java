package com.telmerex.mobile.sdk.storage;

import android.content.Context;

import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.plugindb.EncryptedRecord;
import com.telmerex.mobile.sdk.plugindb.PluginDatabase;
import com.telmerex.mobile.sdk.plugindb.PluginException;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The plugin's files, kept in the plugin database. setSecurityCategory opens the database (and
 * takes over the files left in the plugin's file folder) and must run first. A file opened for
 * writing is held until close or clear; a second writer gets ConcurrentAccessException. Changes
 * between beginTransaction and commit or rollback are one transaction, which holds the accessor
 * for the calling thread.
 */
public class FileAccessor {
    private final Context context;
    private final Set<FileName> writers = new HashSet<>();
    private final ReentrantLock transaction = new ReentrantLock();
    private PluginDatabase database;

    public FileAccessor(Context context) {
        this.context = context;
    }

    public void setSecurityCategory(PluginSecurityCategory category) throws FileAccessException {
        try {
            // The database is fully set up before it is assigned. A failure therefore leaves the
            // earlier database, or null, in place.
            PluginDatabase opened = new PluginDatabase(context);
            opened.setProtection(category);
            opened.loadPlugins();
            this.database = opened;
        } catch (PluginException e) {
            throw new FileAccessException(e);
        }
    }

    /**
     * @throws FileNotStoredException when the file is not stored
     * @throws ConcurrentAccessException when the file is to be written and another writer holds it
     */
    public FileHandle open(FileName fileName, boolean write) throws FileAccessException {
        // The writer slot is taken before the read, so two writers never both get the file. A
        // read-only open takes no slot.
        if (write) {
            synchronized (writers) {
                if (!writers.add(fileName)) throw new ConcurrentAccessException("File is open for writing: " + fileName);
            }
        }
        try {
            EncryptedRecord record = database.getRecord(fileName);
            if (record == null) throw new FileNotStoredException("File not found: " + fileName);
            return FileHandle.parse(record.getData());
        } catch (PluginException | FileAccessException e) {
            // Any failure gives the writer slot back, so the file can be opened again.
            release(fileName, write);
            // FileNotStoredException passes through as it is; plugin failures are wrapped.
            throw e instanceof FileAccessException ? (FileAccessException) e : new FileAccessException(e);
        }
    }

    private void release(FileName fileName, boolean write) {
        if (write) {
            synchronized (writers) {
                writers.remove(fileName);
            }
        }
    }

    /**
     * A new file from a deploy request's entry.
     */
    public FileHandle createFile(JSONObject entry, FileName mainFileName) throws FileAccessException {
        try {
            return FileHandle.fromJson(entry, mainFileName);
        } catch (JSONException | RuntimeException e) {
            throw new FileAccessException(e);
        }
    }

    public boolean matchesPrecondition(byte[] stored, byte[] given) {
        // A constant-time comparison: the time taken does not depend on where the arrays first
        // differ.
        return MessageDigest.isEqual(stored, given);
    }

    public boolean checkPrecondition(byte[] stored, byte[] given) {
        return matchesPrecondition(stored, given);
    }

    public void beginTransaction() {
        // Held by the calling thread until commit or rollback. Another thread's beginTransaction
        // waits until then.
        transaction.lock();
    }

    /**
     * Removes the deleted files from the database.
     */
    public void prepareCommit() throws FileAccessException {
        try {
            database.flush();
        } catch (PluginException e) {
            throw new FileAccessException(e);
        }
    }

    public void commit() throws FileAccessException {
        try {
            database.commit();
        } catch (PluginException e) {
            throw new FileAccessException(e);
        } finally {
            // The transaction ends even when the commit fails.
            endTransaction();
        }
    }

    public void rollback() throws FileAccessException {
        try {
            database.abort();
        } catch (PluginException e) {
            throw new FileAccessException(e);
        } finally {
            endTransaction();
        }
    }

    private void endTransaction() {
        // Only the thread that began the transaction unlocks. On any other thread, or with no
        // transaction begun, this does nothing.
        if (transaction.isHeldByCurrentThread()) transaction.unlock();
    }

    /**
     * Stores the file; its precondition then follows its data.
     */
    public void saveFile(FileHandle handle) throws FileAccessException {
        // The precondition is set before serializing, so the stored copy carries the one that
        // matches its data.
        handle.setPrecondition(precondition(handle.getData()));
        try {
            database.storeRecord(handle.getFileName(), handle.getMainFileName(), FileHandle.serialize(handle));
        } catch (PluginException e) {
            throw new FileAccessException(e);
        }
    }

    /**
     * Deletes the file and, for a main file, its sub files.
     */
    public void deleteFile(FileName fileName) throws FileAccessException {
        try {
            database.deleteRecord(fileName);
        } catch (PluginException e) {
            throw new FileAccessException(e);
        }
    }

    /**
     * Writes the bytes into the file at the offset and stores it at once.
     */
    public void write(FileHandle handle, long offset, byte[] data) throws FileAccessException {
        handle.write(offset, data);
        saveFile(handle);
        commit();
    }

    public ArrayList<FileName> listFileNames() throws FileAccessException {
        try {
            return database.listRecords();
        } catch (PluginException e) {
            throw new FileAccessException(e);
        }
    }

    public ArrayList<FileName> getFileNames() throws FileAccessException {
        return listFileNames();
    }

    /**
     * Deletes every stored file.
     */
    public void reset() throws FileAccessException {
        try {
            database.wipe();
            database.commit();
        } catch (PluginException e) {
            throw new FileAccessException(e);
        }
    }

    /**
     * Lets go of the files opened for writing.
     */
    public void clear() {
        // This only frees the writer slots; the database and any open transaction are left as they
        // are.
        synchronized (writers) {
            writers.clear();
        }
    }

    public void close() {
        clear();
    }

    private static byte[] precondition(byte[] data) {
        // The first 16 bytes of the data's hash. Arrays.copyOf pads with zeros if the hash is
        // shorter.
        return Arrays.copyOf(ErrorFactory.hashBytes(data), 16);
    }
}
