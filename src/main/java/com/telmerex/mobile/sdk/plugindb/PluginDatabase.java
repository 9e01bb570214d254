/*
 * Keeps plugin file records in an encrypted SecureDatabase whose config and files tables are keyed
 * through a key store picked by protection category. setProtection must run before any other
 * method, since it builds the key store, database and file storage and opens the database; until
 * then those fields are null. Opening either creates IVs, keys, magic words and versions on first
 * use or loads stored secrets into the key store, then checks magic words and integrity, wiping
 * and retrying once on failure. loadPlugins migrates files found in storage into records as one
 * batch.
 */
package com.telmerex.mobile.sdk.plugindb;

import android.content.Context;

import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.database.DbKey;
import com.telmerex.mobile.sdk.database.SecureDatabase;
import com.telmerex.mobile.sdk.database.Schema;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.common.KeyUsage;
import com.telmerex.mobile.sdk.common.ProtectionLevel;
import com.telmerex.mobile.sdk.storage.FileAccessException;
import com.telmerex.mobile.sdk.storage.FileHandle;
import com.telmerex.mobile.sdk.storage2.FileStorage;
import com.telmerex.mobile.sdk.storage2.Storage;
import com.telmerex.mobile.sdk.securechannel.ChannelException;
import com.telmerex.mobile.sdk.securechannel.SecureChannel;
import com.telmerex.mobile.sdk.keystore2.NoneKeyStore;
import com.telmerex.mobile.sdk.keystore2.SecureProtector;
import com.telmerex.mobile.sdk.keystore2.SoftProtector;
import com.telmerex.mobile.sdk.util.ArchiveEntry;
import com.telmerex.mobile.sdk.util.ArchiveReader;
import com.telmerex.mobile.sdk.util.Base64Codec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PluginDatabase {
    private Context context;
    private SecureDatabase database;
    private Storage storage;
    private SecureChannel protector;
    /**
     * Stays null until loadPlugins finds at least one stored file.
     */
    private ArchiveReader archive;
    /**
     * True by default and only for the NONE category; handed to the database before it opens.
     */
    private boolean unprotected;

    public PluginDatabase(Context context) {
        this.context = context;
        this.archive = null;
        this.unprotected = true;
    }

    /**
     * Returns false rather than throwing, so setProtection can wipe and retry; any exception
     * triggers a rollback first.
     */
    private boolean initDatabase() {
        try {
            this.database.open();
            // A missing config table means first use, so key material for both tables is created
            // and then their magic words and versions; otherwise the stored secrets of both tables
            // are loaded into the key store.
            if (!this.database.hasTable(Schema.TableName.TABLE_PLUGIN_CONFIG)) {
                this.database.resetTable(Schema.TableName.TABLE_PLUGIN_CONFIG);
                writeSecrets(Schema.TableName.TABLE_PLUGIN_CONFIG);
                writeSecrets(Schema.TableName.TABLE_PLUGIN_FILES);
                createTable(Schema.TableName.TABLE_PLUGIN_CONFIG);
                createTable(Schema.TableName.TABLE_PLUGIN_FILES);
            } else {
                readSecrets(Schema.TableName.TABLE_PLUGIN_CONFIG);
                readSecrets(Schema.TableName.TABLE_PLUGIN_FILES);
            }
            // The files table is checked on its own, so it is rebuilt with three default index
            // rows even when the config table already exists.
            if (!this.database.hasTable(Schema.TableName.TABLE_PLUGIN_FILES)) {
                this.database.clearTable(Schema.TableName.TABLE_PLUGIN_FILES);
                this.database.addTable(Schema.TableName.TABLE_PLUGIN_FILES);

                // default index rows; failures here are ignored
                try {
                    this.database.insertRow(Schema.TableName.TABLE_PLUGIN_FILES, "index0", "val0");
                    this.database.insertRow(Schema.TableName.TABLE_PLUGIN_FILES, "index1", "val2");
                    this.database.insertRow(Schema.TableName.TABLE_PLUGIN_FILES, "index2", "val0,val1");
                } catch (Exception ignored) {
                    ;
                }


            }

            // Magic words are compared before sync and verify; a mismatch or a failed verification
            // returns false without a rollback.
            if (!this.checkMagicWords()) {
                return false;
            } else {
                this.database.sync();
                if (!this.database.verify()) {
                    return false;
                }
            }
        } catch (Exception e) {
            try {
                // A rollback failure is ignored so the method still reports false.
                this.database.rollback();
            } catch (Exception ignored) {
                ;
            }

            return false;
        }

        return true;
    }

    /**
     * Loads one table's key material into the key store; the slot numbers, 10 for config and 11
     * for files, must match those writeSecrets uses so each table reads the slot it wrote.
     */
    private void readSecrets(Schema.TableName tableName) throws PluginException {
        try {
            DbKey ivTag = null;
            DbKey keyTag = null;
            DbKey versionTag = null;
            DbKey tableTag = null;
            int recordIndex = 0;
            byte[] tableSecret;
            byte[] iv;
            switch (tableName) {

                case TABLE_PLUGIN_CONFIG:
                    ivTag = DbKey.kDbConfigIv;
                    keyTag = DbKey.kDbConfigKey;
                    versionTag = DbKey.kDbConfigKeyVersion;
                    tableTag = DbKey.kDbConfigTableSecret;
                    recordIndex = 10;
                    break;
                case TABLE_PLUGIN_FILES:
                    ivTag = DbKey.kPluginFilesIv;
                    keyTag = DbKey.kPluginFilesKey;
                    versionTag = DbKey.kPluginFilesKeyVersion;
                    tableTag = DbKey.kkPluginFilesTableSecret;
                    recordIndex = 11;
                    break;
                default:
                    throw new PluginException("Error");
            }

            byte[] keyKey = null;
            iv = this.database.getIv(ivTag);
            // a persistent store uses no stored table secret
            if (this.protector.isPersistent()) {
                tableSecret = new byte[0];
            } else {
                tableSecret = this.database.getTableSecret(tableTag);
            }

            // unless the store holds it, the table key is kept in the database
            if (this.protector.isExportable()) {
                this.protector.importKey(recordIndex, tableSecret, iv);
            } else {
                // The key version is reset before the stored key is read and handed to the
                // store.
                this.database.resetVersion(versionTag);
                keyKey = this.database.getKey(keyTag);
                // Example: the config table on a non-persistent, non-exportable store passes slot
                // 10, its stored table secret, its IV and its stored key to storeKey.
                this.protector.storeKey(recordIndex, tableSecret, iv, keyKey);
            }
        } catch (Exception e) {
            // Every failure, including an unknown table name, is wrapped in a PluginException.
            throw new PluginException(e);
        }
    }

    /**
     * Creates a fresh IV from the key store and stores it, then stores either the table key and
     * its wrapped form or a table secret derived by the key store.
     */
    private void writeSecrets(Schema.TableName tableName) throws PluginException {
        try {
            DbKey ivTag = null;
            DbKey keyTag = null;
            DbKey versionTag = null;
            DbKey tableTag = null;
            int recordIndex = 0;
            byte[] record;
            byte[] iv;
            byte[] tableKey;

            switch (tableName) {

                case TABLE_PLUGIN_CONFIG:
                    ivTag = DbKey.kDbConfigIv;
                    keyTag = DbKey.kDbConfigKey;
                    versionTag = DbKey.kDbConfigKeyVersion;
                    tableTag = DbKey.kDbConfigTableSecret;
                    recordIndex = 10;
                    break;
                case TABLE_PLUGIN_FILES:
                    ivTag = DbKey.kPluginFilesIv;
                    keyTag = DbKey.kPluginFilesKey;
                    versionTag = DbKey.kPluginFilesKeyVersion;
                    tableTag = DbKey.kkPluginFilesTableSecret;
                    recordIndex = 11;
                    break;

                default:
                    throw new PluginException("Error");
            }

            // A new random IV is drawn from the key store on each call and stored under the
            // table's IV key.
            iv = this.protector.generateRandom();
            this.database.putIv(ivTag, iv);
            // unless the store holds it, the table key is kept in the database
            if (!this.protector.isExportable()) {
                tableKey = this.protector.generateRandom();
                this.database.putKey(keyTag, tableKey);
                // The key version starts at 1 for a newly written key.
                this.database.putVersion(versionTag, 1);
                // A wrapped key is stored as table secret only when the store is not persistent, which
                // matches readSecrets passing an empty secret for persistent stores.
                if (!this.protector.isPersistent()) {
                    record = this.protector.wrapKey(recordIndex, iv, tableKey);
                    this.database.putTableSecret(tableTag, record);
                }
            } else {
                // An exportable store derives the table secret itself from slot and IV, so this
                // branch writes no raw key to the database.
                record = this.protector.deriveKey(recordIndex, iv);
                this.database.putTableSecret(tableTag, record);
            }
        } catch (Exception e) {
            throw new PluginException(e);
        }
    }

    /**
     * Copies the value the database returns for the table's magic-word key back under that key,
     * then stamps the data version: 2 for config, 1 for files.
     */
    private void createTable(Schema.TableName tableName) throws PluginException {
        try {
            DbKey labelTag = null;
            String labelChallenge = null;
            switch (tableName) {
                case TABLE_PLUGIN_CONFIG:
                    labelTag = DbKey.kDbConfigMagicWord;
                    labelChallenge = this.database.get(labelTag);
                    this.database.put(labelTag, labelChallenge);
                    DbKey versionTag = DbKey.kDbConfigDataVersion;
                    this.database.putInt(versionTag, 2);
                    break;
                case TABLE_PLUGIN_FILES:
                    labelTag = DbKey.kPluginFilesMagicWord;
                    labelChallenge = this.database.get(labelTag);
                    this.database.put(labelTag, labelChallenge);
                    DbKey configTag = DbKey.kPluginFilesDataVersion;
                    this.database.putInt(configTag, 1);
                    break;
                default:
                    throw new PluginException("Error");
            }

        } catch (Exception e) {
            throw new PluginException(e);
        }
    }

    /**
     * Compares the magic word from getMagic with the one from get, first for config and then for
     * files; the first mismatch returns false.
     */
    private boolean checkMagicWords() throws PluginException {
        DbKey label = DbKey.kDbConfigMagicWord;
        String fromTable = this.database.getMagic(label);
        String fromDatabase = this.database.get(label);
        if (!fromTable.equals(fromDatabase)) {
            return false;
        }

        label = DbKey.kPluginFilesMagicWord;
        fromTable = this.database.getMagic(label);
        fromDatabase = this.database.get(label);
        if (!fromTable.equals(fromDatabase)) return false;

        return true;
    }

    /**
     * NONE uses NoneKeyStore and leaves the database unprotected; NO_PROTECTION and SW_PROTECTION
     * use SoftProtector; OS_PROTECTION and HW_PROTECTION use SecureProtector, each initialised
     * with its matching level.
     */
    public void setProtection(PluginSecurityCategory protection) throws PluginException {
        try {
            switch (protection) {
                case NONE:
                    this.protector = new NoneKeyStore();
                    this.protector.initialize(ProtectionLevel.NONE, KeyUsage.READER_PLUGIN);
                    this.unprotected = true;
                    break;
                case NO_PROTECTION:
                    this.protector = new SoftProtector();
                    this.protector.initialize(ProtectionLevel.NO_PROTECTION, KeyUsage.READER_PLUGIN);
                    this.unprotected = false;
                    break;
                case SW_PROTECTION:
                    this.protector = new SoftProtector();
                    this.protector.initialize(ProtectionLevel.SW_PROTECTION,
                            KeyUsage.READER_PLUGIN);
                    this.unprotected = false;
                    break;
                case OS_PROTECTION:
                    this.protector = new SecureProtector();
                    this.protector.initialize(ProtectionLevel.OS_PROTECTION, KeyUsage.READER_PLUGIN);
                    this.unprotected = false;
                    break;
                case HW_PROTECTION:
                    this.protector = new SecureProtector();
                    this.protector.initialize(ProtectionLevel.HW_PROTECTION, KeyUsage.READER_PLUGIN);
                    this.unprotected = false;
                    break;
                default:
                    // An unmatched category raises ChannelException so the catch below wraps it
                    // like an initialisation failure.
                    throw new ChannelException("Error");
            }
        } catch (ChannelException e) {
            throw new PluginException(e);
        }

        // Each call builds a new database and storage bound to the key store just created.
        this.database = new SecureDatabase(this.context);
        this.database.setUnprotected(unprotected);
        this.database.setChannel(this.protector);
        this.storage = new FileStorage();
        this.storage.init("telmerex", this.context);
        // on failure the database is wiped and opened once more
        if (!this.initDatabase()) {
            this.wipeDatabase();
            if (!this.initDatabase()) {
                // Only a second failure after the wipe is reported to the caller.
                throw new PluginException("Database not readable..abort");
            }
        }

    }

    /**
     * Clears the whole database; the shown code calls it only when the first open fails.
     */
    private void wipeDatabase() throws PluginException {
        this.database.clearDatabase();
    }

    public void storeRecord(FileName id, FileName secondary, byte[] data) throws PluginException {
        this.database.insert(id, secondary, data);
    }

    /**
     * Unlike storeRecord, the caller supplies the serial.
     */
    public void storeRecordWithId(long serial, FileName id, FileName secondary, byte[] data) throws PluginException {
        this.database.insertWithId(serial, id, secondary, data);
    }

    public void updateRecordWithId(long serial, FileName id, FileName secondary, byte[] data) throws PluginException {
        this.database.updateWithId(serial, id, secondary, data);
    }

    public EncryptedRecord getRecord(FileName id) throws PluginException {
        return this.database.fetch(id);
    }

    public void deleteRecord(FileName id) throws PluginException {
        this.database.remove(id);
    }

    /**
     * Removes the stored records; loadFiles calls it before migrating, so migration replaces
     * rather than merges.
     */
    public void wipe() throws PluginException {
        this.database.wipe();
    }

    /**
     * Ends a batch; loadFiles commits only after every file has been attempted.
     */
    public void commit() throws PluginException {
        this.database.commit();
    }

    public void flush() throws PluginException {
        this.database.flush();
    }

    public void close() {
        this.database.close();
    }

    /**
     * Each database entry name is Base64-decoded into a FileName; one decoding failure aborts the
     * whole listing with PluginException.
     */
    public ArrayList<FileName> listRecords() throws PluginException {
        try {
            ArrayList<FileName> result = null;
            List<String> names = this.database.listEntries();
            result = new ArrayList<>(names.size());

            for (Iterator<String> entry = names.iterator(); entry.hasNext(); ) {
                String name = entry.next();
                byte[] array = Base64Codec.decode(name);
                result.add(new FileName(array));
            }

            return result;
        } catch (Exception e) {
            throw new PluginException(e);
        }
    }

    /**
     * Abandons a batch; loadFiles calls it when migration throws.
     */
    public void abort() throws PluginException {
        this.database.abort();
    }

    /**
     * Does nothing when storage lists no files; otherwise the archive reader is created before
     * loadFiles needs it.
     */
    public void loadPlugins() throws PluginException {
        try {
            List<String> files = this.storage.listFiles();
            if (files.size() != 0) {
                this.archive = new ArchiveReader(this.context);
                this.loadFiles(files);
            }

        } catch (Exception e) {
            throw new PluginException(e);
        }
    }

    /**
     * Runs as one batch: the database is wiped, each file loaded, then committed; any exception
     * escaping loadPlugin aborts the batch instead, and an abort failure is ignored.
     */
    private void loadFiles(List<String> fileNames) {
        try {
            this.wipe();
            Iterator<String> iterator = fileNames.iterator();

            while (iterator.hasNext()) {
                String fileName = iterator.next();
                this.loadPlugin(fileName);
            }

            this.commit();
        } catch (Exception e) {
            try {
                this.abort();
            } catch (PluginException ignored) {
                ;
            }
        }
    }

    /**
     * Migrates one stored file into a record. Read failures and handles with nonzero status skip
     * the file silently; after parsing only FileAccessException and PluginException are swallowed,
     * so other exceptions reach loadFiles and abort the batch.
     */
    private void loadPlugin(String file) {
        FileName rawFileName;
        byte[] rawFile;

        try {
            ArchiveEntry e = this.archive.readEntry(file);
            if (e == null) {
                return;
            }

            byte[] data = e.getBytes();
            // The archive entry's bytes name the stored file to read.
            rawFileName = new FileName(data);
            rawFile = this.storage.readFile(rawFileName);
        } catch (Exception e) {
            return;
        }

        try {
            FileHandle legacyHandle = FileHandle.parse(rawFile);
            // only handles with status 0 are taken over
            if (legacyHandle.getStatus() != 0) {
                return;
            }

            // Both names are set to the raw file name before the handle is serialized and stored.
            legacyHandle.setNames(rawFileName, rawFileName);
            byte[] handleBytes = FileHandle.serialize(legacyHandle);
            this.storeRecord(legacyHandle.getFileName(), legacyHandle.getKeyName(), handleBytes);
            // The file is written back only after its record has been stored.
            this.storage.writeFile(rawFileName);
        } catch (FileAccessException | PluginException e) {
            ;
        }
    }
}
