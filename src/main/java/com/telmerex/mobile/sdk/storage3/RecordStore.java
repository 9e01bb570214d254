/*
 * Declares the storage operations run against one SQLite connection: table and index management,
 * record reads and writes keyed by a string id, two-step deletion, transactions and attached
 * databases. The connection is supplied through setDatabase. Every other operation except getPath
 * reports its failures as StoreException.
 */
package com.telmerex.mobile.sdk.storage3;

import android.database.sqlite.SQLiteDatabase;

import com.telmerex.mobile.sdk.plugindb.EncryptedRecord;
import com.telmerex.mobile.sdk.plugindb.PlainRecord;
import com.telmerex.mobile.sdk.files.KeyedRecord;
import com.telmerex.mobile.sdk.model.FileName;

import java.util.List;

public interface RecordStore {
    String getPath();

    long countMatches(String file, FileName appId, FileName groupId) throws StoreException;

    PlainRecord loadRecordAt(String table, int index) throws StoreException;

    PlainRecord loadRecord(String table, String recordId) throws StoreException;

    void commitTransaction() throws StoreException;

    void setDatabase(SQLiteDatabase database);

    void clearTable(String table) throws StoreException;

    void saveRecord(String table, EncryptedRecord record) throws StoreException;

    void upsertRecord(String table, KeyedRecord transfer) throws StoreException;

    /**
     * This is the first step of removal: the record and the records naming it as their main file
     * are only flagged. deleteMarkedRecords later removes the flagged rows.
     */
    void markRecordDeleted(String table, FileName recordId) throws StoreException;

    void createIndex(String table, String index, String column) throws StoreException;

    void renameRecord(String source, String table, String oldId, String newId) throws StoreException;

    EncryptedRecord loadEntry(String table, FileName recordId) throws StoreException;

    /**
     * Opens a transaction that must be closed either by commitTransaction, which keeps the
     * changes, or by endTransaction, which discards them.
     */
    void beginTransaction() throws StoreException;

    void executeStatement(String statement) throws StoreException;

    void attachDatabase(String path, String alias) throws StoreException;

    void updateRecord(String table, EncryptedRecord record) throws StoreException;

    void enableAutoVacuum() throws StoreException;

    void deleteMarkedRecords(String table) throws StoreException;

    void disableBusyTimeout() throws StoreException;

    void detachDatabase(String alias) throws StoreException;

    void endTransaction() throws StoreException;

    boolean tableExists(String table) throws StoreException;

    List<String> listRecordIds(String table) throws StoreException;

    void createTable(String name) throws StoreException;

    void dropTable(String name) throws StoreException;

    List<String> listMainRecordIds(String name) throws StoreException;

    void createSimpleTable(String name) throws StoreException;
}
