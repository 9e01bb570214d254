package com.telmerex.mobile.sdk.database;

import android.content.Context;

import com.telmerex.mobile.sdk.common.ByteTransfer;
import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.plugindb.EncryptedRecord;
import com.telmerex.mobile.sdk.plugindb.PlainRecord;
import com.telmerex.mobile.sdk.plugindb.PluginException;
import com.telmerex.mobile.sdk.plugindb.SimpleRecord;
import com.telmerex.mobile.sdk.securechannel.ChannelException;
import com.telmerex.mobile.sdk.securechannel.SecureChannel;
import com.telmerex.mobile.sdk.storage3.DatabaseHelper;
import com.telmerex.mobile.sdk.storage3.SqliteRecordStore;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The plugin's own database: its configuration table and its files table in one SQLite database.
 * The configuration table also holds each table's key material (IV, key, key version, table
 * secret), unencrypted, and each table's magic word and data version, sealed by the channel under
 * the table's key. File records are sealed under the files table's key, unless the database is
 * unprotected (security category NONE). Changes are made in a transaction that the first change
 * opens and commit, abort or rollback closes.
 */
public class SecureDatabase {
    private static final String DATABASE_NAME = "plugin.db";
    private static final Schema.TableName CONFIG = Schema.TableName.TABLE_PLUGIN_CONFIG;
    private static final Schema.TableName FILES = Schema.TableName.TABLE_PLUGIN_FILES;
    private final Context context;
    private final SqliteRecordStore store = new SqliteRecordStore(new Object());
    private DatabaseHelper helper;
    private SecureChannel channel;
    private boolean unprotected;
    private boolean inTransaction;

    public SecureDatabase(Context context) {
        this.context = context;
    }

    public void setUnprotected(boolean unprotected) {
        this.unprotected = unprotected;
    }

    public void setChannel(SecureChannel channel) {
        this.channel = channel;
    }

    public void open() {
        helper = DatabaseHelper.getInstance(context, DATABASE_NAME, 1);
        store.setDatabase(helper.getQuaternaryDatabase());
    }

    public void close() {
        // The flag is cleared, so the first change after reopening begins a new transaction.
        inTransaction = false;
        helper.close();
    }

    // Tables

    public boolean hasTable(Schema.TableName table) throws PluginException {
        return store.tableExists(table.getTable());
    }

    /**
     * A new, empty configuration table.
     */
    public void resetTable(Schema.TableName table) throws PluginException {
        // Both the drop and the create run in the transaction that clearTable begins.
        clearTable(table);
        store.createSimpleTable(table.getTable());
    }

    /**
     * Removes the table, if there is one.
     */
    public void clearTable(Schema.TableName table) throws PluginException {
        begin();
        // The check lets clearing a table that does not exist pass without error.
        if (hasTable(table)) store.dropTable(table.getTable());
    }

    public void addTable(Schema.TableName table) throws PluginException {
        begin();
        store.createTable(table.getTable());
    }

    public void insertRow(Schema.TableName table, String index, String columns) throws PluginException {
        store.createIndex(table.getTable(), index, columns);
    }

    /**
     * Drops both tables, after ending the open transaction.
     */
    public void clearDatabase() throws PluginException {
        // The drops run after the transaction has ended, so a later commit or rollback does not
        // include them.
        abort();
        if (hasTable(CONFIG)) store.dropTable(CONFIG.getTable());
        if (hasTable(FILES)) store.dropTable(FILES.getTable());
    }

    // Key material

    public void putIv(DbKey key, byte[] iv) throws PluginException {
        write(key, 0, iv);
    }

    public byte[] getIv(DbKey key) throws PluginException {
        return read(key, 0);
    }

    public void putKey(DbKey key, byte[] value) throws PluginException {
        write(key, 0, value);
    }

    public byte[] getKey(DbKey key) throws PluginException {
        return read(key, 0);
    }

    public void putTableSecret(DbKey key, byte[] secret) throws PluginException {
        write(key, 0, secret);
    }

    public byte[] getTableSecret(DbKey key) throws PluginException {
        return read(key, 0);
    }

    public void putVersion(DbKey key, int version) throws PluginException {
        write(key, 0, ErrorFactory.intToBytes(version));
    }

    /**
     * The stored key version; fails when there is none.
     */
    public int resetVersion(DbKey key) throws PluginException {
        // Reads the first four bytes as a big-endian int. Fewer than four bytes throw
        // BufferUnderflowException.
        return ByteBuffer.wrap(read(key, 0)).getInt();
    }

    // Values sealed under their table's key

    public void put(DbKey key, String value) throws PluginException {
        // Sealed under the table's key id, 10 for configuration and 11 for files, and never under
        // id 0.
        write(key, key.getTable().getKeyId(), value.getBytes(StandardCharsets.UTF_8));
    }

    public void putInt(DbKey key, int value) throws PluginException {
        write(key, key.getTable().getKeyId(), ErrorFactory.intToBytes(value));
    }

    /**
     * The stored magic word.
     */
    public String getMagic(DbKey key) throws PluginException {
        // Decoded as UTF-8, the same encoding put uses.
        return new String(read(key, key.getTable().getKeyId()), StandardCharsets.UTF_8);
    }

    /**
     * The magic word that a table's key must unseal.
     */
    public String get(DbKey key) throws PluginException {
        // Only the two magic-word keys have a fixed value; any other key throws.
        switch (key) {
            case kDbConfigMagicWord:
                return "PCFG2";
            case kPluginFilesMagicWord:
                return "PFIL1";
            default:
                throw new PluginException("No fixed value for " + key);
        }
    }

    /**
     * Whether the stored data versions are the ones this database reads.
     */
    public boolean verify() throws PluginException {
        // A missing data version throws PluginException rather than returning false.
        return readInt(DbKey.kDbConfigDataVersion) == 2 && readInt(DbKey.kPluginFilesDataVersion) == 1;
    }

    private int readInt(DbKey key) throws PluginException {
        return ByteBuffer.wrap(read(key, key.getTable().getKeyId())).getInt();
    }

    // Files

    public void insert(FileName id, FileName mainFile, byte[] data) throws PluginException {
        insertWithId(0L, id, mainFile, data);
    }

    /**
     * Stores a file record, replacing the one of the same id.
     */
    public void insertWithId(long serial, FileName id, FileName mainFile, byte[] data) throws PluginException {
        begin();
        // Unless the database is unprotected, the record is sealed before it is saved.
        store.saveRecord(FILES.getTable(), seal(new EncryptedRecord(serial, id, mainFile, data)));
    }

    public void updateWithId(long serial, FileName id, FileName mainFile, byte[] data) throws PluginException {
        begin();
        store.updateRecord(FILES.getTable(), seal(new EncryptedRecord(serial, id, mainFile, data)));
    }

    /**
     * The file record with its data unsealed; null when there is none. Data that was altered is
     * refused.
     */
    public EncryptedRecord fetch(FileName id) throws PluginException {
        EncryptedRecord record = store.loadEntry(FILES.getTable(), id);
        // Unprotected records were saved unsealed, so they are returned as loaded.
        if (record != null && !unprotected) unseal(FILES.getKeyId(), record);
        return record;
    }

    /**
     * Marks the file and its sub files deleted; flush removes them.
     */
    public void remove(FileName id) throws PluginException {
        begin();
        // The record stays in the table until flush runs.
        store.markRecordDeleted(FILES.getTable(), id);
    }

    public void flush() throws PluginException {
        begin();
        store.deleteMarkedRecords(FILES.getTable());
    }

    /**
     * Removes every file record.
     */
    public void wipe() throws PluginException {
        begin();
        store.clearTable(FILES.getTable());
    }

    public List<String> listEntries() throws PluginException {
        return store.listRecordIds(FILES.getTable());
    }

    // Transactions

    private void begin() throws PluginException {
        // Only the first change opens a transaction; later changes join the one already open.
        if (!inTransaction) {
            store.beginTransaction();
            inTransaction = true;
        }
    }

    public void commit() throws PluginException {
        if (inTransaction) {
            // The flag is cleared before committing, so a commit that throws does not leave a
            // transaction marked open.
            inTransaction = false;
            store.commitTransaction();
        }
    }

    /**
     * Commits what initialisation wrote.
     */
    public void sync() throws PluginException {
        commit();
    }

    public void abort() throws PluginException {
        // Does nothing when no change has opened a transaction.
        if (inTransaction) {
            inTransaction = false;
            store.endTransaction();
        }
    }

    public void rollback() throws PluginException {
        abort();
    }

    // Records of the configuration table; key id 0 stores the value unsealed

    private void write(DbKey key, int keyId, byte[] value) throws PluginException {
        begin();
        SimpleRecord record = new SimpleRecord(key.name(), value);
        // Sealing replaces the record's data, so the upserted row carries the sealed bytes.
        if (keyId != 0) seal(keyId, record);
        store.upsertRecord(CONFIG.getTable(), new PlainRecord(key.name(), record.getData()));
    }

    private byte[] read(DbKey key, int keyId) throws PluginException {
        PlainRecord stored = store.loadRecord(CONFIG.getTable(), key.name());
        // A missing value throws instead of returning null, so every getter fails on a freshly
        // reset table.
        if (stored == null) throw new PluginException("No value for " + key);
        SimpleRecord record = new SimpleRecord(key.name(), stored.getRecord());
        // keyId must be the one write used, or unsealing fails.
        if (keyId != 0) unseal(keyId, record);
        return record.getData();
    }

    private EncryptedRecord seal(EncryptedRecord record) throws PluginException {
        // Uses the same key id (11) that fetch uses to unseal.
        if (!unprotected) seal(FILES.getKeyId(), record);
        return record;
    }

    private void seal(int keyId, ByteTransfer record) throws PluginException {
        try {
            // Channel errors are rethrown as PluginException, so callers handle a single exception
            // type.
            channel.encrypt(keyId, record);
        } catch (ChannelException e) {
            throw new PluginException(e);
        }
    }

    private void unseal(int keyId, ByteTransfer record) throws PluginException {
        try {
            channel.decrypt(keyId, record);
        } catch (ChannelException e) {
            throw new PluginException(e);
        }
    }
}
