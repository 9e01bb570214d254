/*
 * Declares the table-level storage operations: attaching a database, creating and inspecting
 * tables, reading and writing keyed blobs, a reserve-then-delete cycle over queued rows, and
 * explicit transactions. Each operation reports failure as a RecordStoreException.
 */
package com.telmerex.mobile.sdk.database;

import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.serialization.EncodedRecord;
import com.telmerex.mobile.sdk.serialization.PairedRecord;
import com.telmerex.mobile.sdk.serialization.SimpleRecord;
import com.telmerex.mobile.sdk.model.BlobEntry;

import java.util.ArrayList;
import java.util.List;

public interface RecordStore {

    /**
     * The attach methods choose which database later calls act on; in SqliteRecordStore, any call
     * made before an attach fails with "Unable to open database".
     */
    void attachTertiary(DatabaseHelper dbHelper);

    void attachSecondary(DatabaseHelper dbHelper);

    void dropTable(String table) throws RecordStoreException;

    List<PairedRecord> listRecords(String tableName) throws RecordStoreException;

    List<Integer> listSortKeys(String tableName) throws RecordStoreException;

    int countRecords(String tableName) throws RecordStoreException;

    long getSizeBytes(String table) throws RecordStoreException;

    void createTable(String table) throws RecordStoreException;

    boolean hasTable(String table) throws RecordStoreException;

    void enableAutoVacuum() throws RecordStoreException;

    /**
     * Each beginTransaction is closed by exactly one of commitTransaction, which keeps the
     * changes, or endTransaction, which in SqliteRecordStore ends without marking success.
     */
    void commitTransaction() throws RecordStoreException;

    ArrayList<EncodedRecord> listEntries(String table) throws RecordStoreException;

    void endTransaction() throws RecordStoreException;

    SimpleRecord getRecord(String table, String recordId) throws RecordStoreException;

    void createIndex(String table, String indexName, String indexWhere) throws RecordStoreException;

    void writeLongValue(String table, long value) throws RecordStoreException;

    void deleteRecord(String tableName, String recordId) throws RecordStoreException;

    /**
     * reserveRecords flags up to limit rows and returns how many it flagged; deleteReserved later
     * removes all flagged rows and returns that count.
     */
    int reserveRecords(String table, int limit) throws RecordStoreException;

    void beginTransaction() throws RecordStoreException;

    int deleteReserved(String table) throws RecordStoreException;

    long insertFile(String table, SdkFile file) throws RecordStoreException;

    void putBlob(String table, BlobEntry blobEntry) throws RecordStoreException;

    SimpleRecord readRecordAt(String table, int index) throws RecordStoreException;

    void putRecord(String table, EncodedRecord encodedRecord) throws RecordStoreException;

    void insertEntry(String table, PairedRecord pairedRecord) throws RecordStoreException;
}
