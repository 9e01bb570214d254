/*
 * Implements RecordStore on an Android SQLiteDatabase taken from one of the DatabaseHelper slots.
 * Each public operation that touches the database locks the shared sync handle, checks that a
 * database is attached, runs one statement or query, closes its cursor or statement in finally,
 * and turns any exception into a RecordStoreException through convertException. Queued rows follow
 * a cycle: insertEntry adds them unflagged, reserveRecords sets val1=1 on the lowest ids,
 * listRecords reads the flagged ones and deleteReserved removes them. putBlob and putRecord write
 * keyed blobs by updating first and inserting when no row matched.
 */
package com.telmerex.mobile.sdk.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.telmerex.mobile.sdk.core2.ErrorFactory;
import com.telmerex.mobile.sdk.core2.ResultCode;
import com.telmerex.mobile.sdk.file2.SdkFile;
import com.telmerex.mobile.sdk.model.BlobEntry;
import com.telmerex.mobile.sdk.common.OperationResult;
import com.telmerex.mobile.sdk.serialization.EncodedRecord;
import com.telmerex.mobile.sdk.serialization.PairedRecord;
import com.telmerex.mobile.sdk.serialization.SimpleRecord;

import java.util.ArrayList;
import java.util.List;

public class SqliteRecordStore implements RecordStore {
    /**
     * Lock object supplied by the caller; stores built with the same object serialize all their
     * database work against each other, including two-step writes such as update-then-insert.
     */
    private final Object _syncHandle;
    /**
     * Null until an attach method runs; each attach replaces it, so later calls go to whichever
     * slot was attached last.
     */
    private SQLiteDatabase _database;

    public SqliteRecordStore(Object syncHandle) {
        _syncHandle = syncHandle;
    }

    @Override
    public void attachTertiary(DatabaseHelper dbHelper) {
        _database = dbHelper.tertiaryDatabase();
    }

    @Override
    public void attachSecondary(DatabaseHelper dbHelper) {
        _database = dbHelper.secondaryDatabase();
    }

    public void attachPrimary(DatabaseHelper dbHelper) {
        _database = dbHelper.primaryDatabase();
    }

    @Override
    public void dropTable(String table) throws RecordStoreException {
        synchronized (_syncHandle) {
            SQLiteStatement sqLiteStatement = null;
            try {
                assertDatabaseReady();
                // Table names are spliced into the SQL between single quotes rather than bound, so
                // a name must not itself contain a quote.
                final String query = "DROP TABLE '" + table + "'";
                sqLiteStatement = _database.compileStatement(query);
                sqLiteStatement.execute();
            } catch (final Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            } finally {
                if (sqLiteStatement != null) {
                    sqLiteStatement.close();
                }
            }
        }
    }

    @Override
    public List<PairedRecord> listRecords(String tableName) throws RecordStoreException {
        synchronized (_syncHandle) {
            List<PairedRecord> storedHceVmList = new ArrayList<PairedRecord>();
            Cursor cursor = null;

            try {
                assertDatabaseReady();

                // The column array holds one string, which SQLite reads as three comma-separated
                // columns; val4 and integer ids exist only in the OWPAC layout, and the filter
                // returns just the rows flagged by reserveRecords.
                cursor = _database.query(tableName, new String[]{"id, val4, record"}, "val1=1",
                        null, null, null,
                        null);
                // An empty result skips the loop and returns an empty list, never null.
                if (cursor.getCount() > 0) {
                    final int recordIdColIdx = cursor.getColumnIndex("id");
                    final int endColIdx = cursor.getColumnIndex("val4");
                    final int recordColIdx = cursor.getColumnIndex("record");
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        final int recordIdValue = cursor.getInt(recordIdColIdx);
                        final long endValue = cursor.getLong(endColIdx);
                        final byte[] recordValue = cursor.getBlob(recordColIdx);
                        // Each flagged row becomes a PairedRecord of id, val4 and record with an
                        // empty array last; e.g. row (7, 1500, blob) gives PairedRecord(7, 1500,
                        // blob, new byte[0]).
                        final PairedRecord pairedRecord = new PairedRecord(recordIdValue, endValue,
                                recordValue, new byte[0]);
                        storedHceVmList.add(pairedRecord);
                        cursor.moveToNext();
                    }
                }
            } catch (final Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            return storedHceVmList;
        }
    }

    @Override
    public List<Integer> listSortKeys(String table) throws RecordStoreException {
        synchronized (_syncHandle) {
            List<Integer> storedHceVmList = new ArrayList<Integer>();
            Cursor cursor = null;
            try {
                assertDatabaseReady();

                // Returns val4 of every row, reserved or not, ordered by ascending id rather than
                // by value.
                cursor = _database
                        .query(table, new String[]{"val4"}, null, null, null,
                                null, "id ASC");
                if (cursor.getCount() > 0) {
                    final int recordIdColumn = cursor.getColumnIndex("val4");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        final int recordIdValue = cursor.getInt(recordIdColumn);
                        storedHceVmList.add(recordIdValue);
                        cursor.moveToNext();
                    }
                }
            } catch (final Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return storedHceVmList;
        }
    }

    @Override
    public int countRecords(String table) throws RecordStoreException {
        synchronized (_syncHandle) {
            Cursor recordCursor = null;
            try {
                assertDatabaseReady();
                // A null id leaves queryById without a filter, so the count covers every row in
                // the table, flagged or not.
                recordCursor = queryById(table, null);

                return recordCursor.getCount();
            } catch (Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            } finally {
                if (recordCursor != null) {
                    recordCursor.close();
                }
            }
        }
    }

    @Override
    public long getSizeBytes(String table) throws RecordStoreException {
        throw new RecordStoreException(
                ErrorFactory.create(ResultCode.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    @Override
    public void createTable(final String table) throws RecordStoreException {
        synchronized (_syncHandle) {
            // the "OWPAC" table uses integer ids and an extra val4 column
            final boolean owPartition = table.equals("OWPAC");
            SQLiteStatement sqLiteStatement = null;
            try {
                assertDatabaseReady();

                final String firstPart = "CREATE TABLE '" + table;
                // Both layouts share val0 to val3 and record with defaults; only OWPAC gets an
                // INTEGER primary key, which SQLite fills in when insertEntry omits id, plus the
                // val4 column read by listRecords and listSortKeys.
                final String query = (owPartition ? firstPart
                        + "'(id INTEGER PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB, val4 INTEGER DEFAULT 0, record BLOB)"
                        : firstPart
                        + "'(id TEXT PRIMARY KEY, val0 INTEGER DEFAULT 0, val1 INTEGER DEFAULT 0, val2 BLOB, val3 BLOB , record BLOB)");

                // There is no IF NOT EXISTS, so creating a name that already exists ends in a
                // RecordStoreException; hasTable can test for it first.
                sqLiteStatement = _database.compileStatement(query);
                sqLiteStatement.execute();
            } catch (Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            } finally {
                if (sqLiteStatement != null) {
                    sqLiteStatement.close();
                }
            }
        }
    }

    @Override
    public boolean hasTable(final String table) throws RecordStoreException {
        synchronized (_syncHandle) {
            Cursor tableCursor = null;
            try {
                assertDatabaseReady();
                // The name is bound as a parameter and matched exactly against sqlite_master; any
                // returned row means the name is present.
                final String tableFetchQuery = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
                tableCursor = _database.rawQuery(tableFetchQuery, new String[]{String.valueOf(table)});
                return tableCursor != null && tableCursor.getCount() > 0;
            } catch (Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            } finally {
                if (tableCursor != null) {
                    tableCursor.close();
                }
            }
        }
    }

    @Override
    public void enableAutoVacuum() throws RecordStoreException {
        synchronized (_syncHandle) {
            SQLiteStatement sqLiteStatement = null;
            try {
                assertDatabaseReady();
                // SQLite applies a new auto_vacuum mode only to a database with no tables yet or
                // after a VACUUM, so this belongs before the first createTable.
                sqLiteStatement = _database.compileStatement("PRAGMA auto_vacuum = '1';");
                sqLiteStatement.execute();
            } catch (final Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            } finally {
                if (sqLiteStatement != null) {
                    sqLiteStatement.close();
                }
            }
        }
    }

    @Override
    public void commitTransaction() throws RecordStoreException {
        synchronized (_syncHandle) {
            try {
                assertDatabaseReady();
                // Marking the transaction successful before ending it is what makes its changes
                // persist.
                _database.setTransactionSuccessful();
                _database.endTransaction();
            } catch (final Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            }
        }
    }

    @Override
    public ArrayList<EncodedRecord> listEntries(String table) throws RecordStoreException {
        synchronized (_syncHandle) {
            Cursor vmCursor = null;
            final ArrayList<EncodedRecord> storedHceVmList = new ArrayList<EncodedRecord>();
            try {
                assertDatabaseReady();
                vmCursor = queryAllRecords(table);

                // Rows come highest id first because queryAllRecords sorts by id descending; ids
                // are read as strings, so integer ids from the OWPAC layout arrive as their
                // decimal text.
                if (vmCursor.getCount() > 0) {
                    final int recordIdColIdx = vmCursor.getColumnIndex("id");
                    final int recordColIdx = vmCursor.getColumnIndex("record");
                    vmCursor.moveToFirst();
                    while (!vmCursor.isAfterLast()) {
                        final String recordIdValue = vmCursor.getString(recordIdColIdx);
                        final byte[] recordValue = vmCursor.getBlob(recordColIdx);
                        storedHceVmList.add(new EncodedRecord(recordIdValue, recordValue));
                        vmCursor.moveToNext();
                    }
                }
            } catch (final Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            } finally {
                if (vmCursor != null) {
                    vmCursor.close();
                }
            }

            return storedHceVmList;
        }
    }

    @Override
    public void endTransaction() throws RecordStoreException {
        synchronized (_syncHandle) {
            try {
                assertDatabaseReady();
                // Ends without setTransactionSuccessful, so the work since beginTransaction is
                // rolled back; Android ties the transaction to the thread that began it.
                _database.endTransaction();
            } catch (final Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            }
        }
    }

    @Override
    public SimpleRecord getRecord(String table, String recordId) throws RecordStoreException {
        synchronized (_syncHandle) {
            Cursor recordCursor = null;
            byte[] recordValue;

            try {
                assertDatabaseReady();
                // The id is escaped into the WHERE text, e.g. "a'b" becomes id='a''b'.
                recordCursor = queryById(table, recordId);
                final int resultCount = recordCursor.getCount();
                // This exception is caught by the catch below and rewrapped by convertException as
                // a GENERAL_ERROR carrying it, so callers see the generic message.
                if (resultCount > 1) {
                    final OperationResult sdkError = ErrorFactory.create(ResultCode.GENERAL_ERROR,
                            "Error while loading record, more found as expected, count:" + resultCount);
                    throw new RecordStoreException(sdkError);
                }
                if (resultCount == 1) {
                    recordCursor.moveToFirst();
                    final int recordColIdx = recordCursor.getColumnIndex("record");
                    recordValue = recordCursor.getBlob(recordColIdx);
                    return new SimpleRecord(recordId, recordValue);
                }
            } catch (Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            } finally {
                if (recordCursor != null) {
                    recordCursor.close();
                }
            }
            // Zero matching rows returns null rather than throwing.
            return null;
        }
    }

    @Override
    public void createIndex(final String table, final String indexName,
                            final String indexWhere) throws RecordStoreException {
        synchronized (_syncHandle) {
            SQLiteStatement sqLiteStatement = null;
            try {
                assertDatabaseReady();
                // The index name is table_indexName and indexWhere is spliced in as the column
                // list, e.g. ("OWPAC", "flag", "val1") gives CREATE INDEX OWPAC_flag on OWPAC
                // (val1); the table name is unquoted here, unlike in the other statements.
                final String indexNameWithTable = table + "_" + indexName;
                final String query = "CREATE INDEX " + indexNameWithTable + " on " + table + " ("
                        + indexWhere + ")";

                sqLiteStatement = _database.compileStatement(query);
                sqLiteStatement.execute();
            } catch (final Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            } finally {
                if (sqLiteStatement != null) {
                    sqLiteStatement.close();
                }
            }
        }
    }

    @Override
    public void writeLongValue(final String table, long value) throws RecordStoreException {
        throw new RecordStoreException(
                ErrorFactory.create(ResultCode.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    @Override
    public void deleteRecord(final String table, final String recordId) throws RecordStoreException {
        synchronized (_syncHandle) {
            try {
                assertDatabaseReady();
                // deleteById throws when no row matched, so deleting an absent id is reported as a
                // failure rather than ignored.
                deleteById(table, recordId);
            } catch (Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            }
        }
    }

    @Override
    public int reserveRecords(String table, int limit) throws RecordStoreException {
        synchronized (_syncHandle) {

            SQLiteStatement sqLiteStatement = null;
            try {
                assertDatabaseReady();
                // Flags the first limit rows by ascending id, counting rows already flagged; e.g.
                // ids 1 to 5 with 1 and 2 flagged and limit 3 marks rows 1 to 3 and returns 3.
                // SQLite treats a negative LIMIT as no limit, so -1 flags every row.
                final String query = "UPDATE '" + table + "' set val1=1 WHERE id IN (select id from '" + table
                        + "' ORDER BY id ASC LIMIT ?)";

                sqLiteStatement = _database.compileStatement(query);
                sqLiteStatement.bindLong(1, limit);
                return sqLiteStatement.executeUpdateDelete();
            } catch (final Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            } finally {
                if (sqLiteStatement != null) {
                    sqLiteStatement.close();
                }
            }
        }
    }

    @Override
    public void beginTransaction() throws RecordStoreException {
        synchronized (_syncHandle) {
            try {
                assertDatabaseReady();
                // Non-exclusive mode lets readers on other connections continue while this one
                // writes; transactions may nest, and the outer one commits only if every nested
                // one was marked successful.
                _database.beginTransactionNonExclusive();
            } catch (Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            }
        }
    }

    @Override
    public int deleteReserved(String table) throws RecordStoreException {
        synchronized (_syncHandle) {
            SQLiteStatement sqLiteStatement = null;
            try {
                assertDatabaseReady();
                // Removes every row reserveRecords flagged, whether or not listRecords read it,
                // and returns the number removed, 0 when none are flagged.
                final String query = "DELETE FROM '" + table + "' where val1=1";

                sqLiteStatement = _database.compileStatement(query);
                return sqLiteStatement.executeUpdateDelete();
            } catch (final Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            } finally {
                if (sqLiteStatement != null) {
                    sqLiteStatement.close();
                }
            }
        }
    }

    @Override
    public long insertFile(String directoryName, SdkFile apduFile) throws RecordStoreException {
        throw new RecordStoreException(
                ErrorFactory.create(ResultCode.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    @Override
    public void putBlob(String table, BlobEntry blobEntry) throws RecordStoreException {
        synchronized (_syncHandle) {
            try {
                assertDatabaseReady();
                // The entry's handle is the row id, so a second put with the same handle replaces
                // the earlier payload.
                updateBlob(table, blobEntry.getHandle(), blobEntry.getPayload());
            } catch (Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            }
        }
    }

    @Override
    public SimpleRecord readRecordAt(String table, int index) throws RecordStoreException {
        throw new RecordStoreException(
                ErrorFactory.create(ResultCode.GENERAL_ERROR, "Not Implemented in V2.3"));
    }

    @Override
    public void putRecord(String table, EncodedRecord encodedRecord) throws RecordStoreException {
        synchronized (_syncHandle) {
            try {
                assertDatabaseReady();
                // Same upsert as putBlob, keyed by the encoded record's handle.
                updateBlob(table, encodedRecord.getHandle(), encodedRecord.getPayload());
            } catch (final Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            }
        }
    }

    @Override
    public void insertEntry(String table, PairedRecord pairedRecord) throws RecordStoreException {
        synchronized (_syncHandle) {
            SQLiteStatement sqLiteStatement = null;
            try {
                assertDatabaseReady();
                // id is omitted so the OWPAC layout's INTEGER primary key assigns it; val1
                // defaults to 0, leaving the new row unreserved.
                final String query = "INSERT INTO '" + table + "' (record, val4) VALUES(?, ?)";
                sqLiteStatement = _database.compileStatement(query);
                sqLiteStatement.bindBlob(1, pairedRecord.getPayload());
                // The end value goes into val4, the column listRecords hands back as the
                // PairedRecord's second argument.
                sqLiteStatement.bindLong(2, pairedRecord.getEnd());

                // executeInsert returns the new rowid, or -1 when nothing was inserted.
                if (sqLiteStatement.executeInsert() == -1L) {
                    final OperationResult sdkError = ErrorFactory.create(ResultCode.GENERAL_ERROR,
                            "Error while inserting data");
                    throw new RecordStoreException(sdkError);
                }
            } catch (Exception e) {
                final OperationResult sdkError = convertException(e);
                throw new RecordStoreException(sdkError);
            } finally {
                if (sqLiteStatement != null) {
                    sqLiteStatement.close();
                }
            }
        }
    }

    /**
     * Guards each entry point, so a call before an attach fails with a RecordStoreException
     * instead of a NullPointerException.
     */
    private void assertDatabaseReady() throws RecordStoreException {
        if (_database == null) {
            final OperationResult sdkError = ErrorFactory.create(ResultCode.GENERAL_ERROR,
                    "Unable to open database");
            throw new RecordStoreException(sdkError);
        }
    }

    /**
     * Runs inside the caller's lock; a zero-row delete raises an error that its own catch rewraps
     * through convertException before deleteRecord wraps it again.
     */
    private void deleteById(String table, String recordId) throws RecordStoreException {
        assertDatabaseReady();
        SQLiteStatement updateSqLiteStatement = null;
        try {
            final String query = "DELETE FROM '" + table + "' WHERE id=?";

            updateSqLiteStatement = _database.compileStatement(query);
            updateSqLiteStatement.bindString(1, recordId);

            final int resultCount = updateSqLiteStatement.executeUpdateDelete();
            if (resultCount <= 0) {
                final OperationResult sdkError = ErrorFactory.create(ResultCode.GENERAL_ERROR,
                        "Error while removing data");
                throw new RecordStoreException(sdkError);
            }
        } catch (Exception e) {
            final OperationResult sdkError = convertException(e);
            throw new RecordStoreException(sdkError);
        } finally {
            if (updateSqLiteStatement != null) {
                updateSqLiteStatement.close();
            }
        }
    }

    /**
     * Returns an open cursor over id and record for every row, highest id first; the caller closes
     * it.
     */
    private Cursor queryAllRecords(final String table) throws RecordStoreException {
        assertDatabaseReady();
        final SQLiteQueryBuilder recordsQueryBuilder = new SQLiteQueryBuilder();
        recordsQueryBuilder.setTables(table);
        final Cursor cursor = recordsQueryBuilder
                .query(_database, new String[]{"id, record"}, null, null, null, null,
                        "id DESC");

        return cursor;
    }

    /**
     * With a null recordId the query has no WHERE clause; otherwise it matches one id. Only the
     * record column is selected, and the caller closes the cursor.
     */
    private Cursor queryById(final String table, final String recordId) throws RecordStoreException {
        assertDatabaseReady();
        final SQLiteQueryBuilder recordsQueryBuilder = new SQLiteQueryBuilder();
        recordsQueryBuilder.setTables(table);
        if (recordId != null) {
            recordsQueryBuilder.appendWhere("id=");
            recordsQueryBuilder.appendWhereEscapeString(recordId);
        }
        final Cursor cursor = recordsQueryBuilder
                .query(_database, new String[]{"record"}, null, null, null, null,
                        "id DESC");
        return cursor;
    }

    private void updateBlob(String table, String recordId, byte[] payload) throws RecordStoreException {
        assertDatabaseReady();
        SQLiteStatement updateSqLiteStatement = null;
        try {
            // Updating first keeps an existing row's other columns; when no row has the id,
            // insertBlob adds one, e.g. putting handle "k1" twice runs one insert, then one
            // update. The caller's lock keeps other store calls that share the handle from running
            // in between.
            final String query = "UPDATE '" + table + "' SET record=? WHERE id=?";

            updateSqLiteStatement = _database.compileStatement(query);
            updateSqLiteStatement.bindBlob(1, payload);
            updateSqLiteStatement.bindString(2, recordId);

            final int resultCount = updateSqLiteStatement.executeUpdateDelete();
            // no existing row was updated, so insert a new one
            if (resultCount <= 0) {
                insertBlob(table, recordId, payload);
            }
        } catch (Exception e) {
            final OperationResult sdkError = convertException(e);
            throw new RecordStoreException(sdkError);
        } finally {
            if (updateSqLiteStatement != null) {
                updateSqLiteStatement.close();
            }
        }
    }

    private void insertBlob(String table, String recordId, byte[] record) throws RecordStoreException {
        assertDatabaseReady();
        SQLiteStatement insertSqLiteStatement = null;
        try {
            // Only id and record are set, so val0, val1 and val4 take their default 0 and val2 and
            // val3 stay NULL.
            final String query = "INSERT INTO '" + table + "' (id, record) VALUES(?, ?)";
            // A duplicate id violates the primary key and throws, which the catch turns into a
            // GENERAL_ERROR.
            insertSqLiteStatement = _database.compileStatement(query);
            insertSqLiteStatement.bindString(1, recordId);
            insertSqLiteStatement.bindBlob(2, record);

            if (insertSqLiteStatement.executeInsert() == -1L) {
                final OperationResult sdkError = ErrorFactory.create(ResultCode.GENERAL_ERROR,
                        "Error while inserting data");
                throw new RecordStoreException(sdkError);
            }
        } catch (Exception e) {
            final OperationResult sdkError = convertException(e);
            throw new RecordStoreException(sdkError);
        } finally {
            if (insertSqLiteStatement != null) {
                insertSqLiteStatement.close();
            }
        }
    }

    private OperationResult convertException(final Exception e) {
        final OperationResult sdkError = ErrorFactory.create(ResultCode.GENERAL_ERROR,
                "Error", e);
        // Storage exhaustion gets its own result code so callers can tell a full disk from other
        // failures; every other exception maps to GENERAL_ERROR with the original exception
        // attached.
        if (e instanceof SQLiteFullException) {
            return ErrorFactory.create(ResultCode.DEVICE_STORAGE_FULL, "Disk full", e);
        }
        return sdkError;
    }

}
