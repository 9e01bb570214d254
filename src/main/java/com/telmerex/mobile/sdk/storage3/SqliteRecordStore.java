/*
 * Implements RecordStore on an Android SQLiteDatabase whose tables keep one row per record: a text
 * id, a byte blob, an optional main-file id and a flag column used for two-step deletion. Most
 * methods take the lock passed to the constructor, check that setDatabase has supplied a
 * connection, compile and run one SQL statement, and close it in finally. Any failure is wrapped
 * in StoreException. Table names are spliced into the SQL text, while record values are bound as
 * parameters. insertRecord runs inside a lock upsertRecord already holds, which works because Java
 * monitors are reentrant.
 */
package com.telmerex.mobile.sdk.storage3;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.telmerex.mobile.sdk.plugindb.EncryptedRecord;
import com.telmerex.mobile.sdk.plugindb.PlainRecord;
import com.telmerex.mobile.sdk.files.KeyedRecord;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.model.FileNameException;

import java.util.ArrayList;
import java.util.List;

public class SqliteRecordStore implements RecordStore {
    /**
     * Monitor supplied by the constructor, so these operations are serialized against any other
     * code that synchronizes on the same object. setDatabase, getPath, disableBusyTimeout,
     * ensureOpen and queryRecords do not take it.
     */
    private final Object lock;
    private SQLiteDatabase database;

    public SqliteRecordStore(Object systemLock) {
        this.lock = systemLock;
    }

    /**
     * Second step of deletion: physically removes every row whose val4 flag markRecordsDeleted set
     * to 1. Tables from createSimpleTable have no val4 column, so the statement fails there and
     * surfaces as StoreException.
     */
    private void deleteMarked(String table) throws StoreException {
        synchronized (lock) {
            SQLiteStatement sqlStatement = null;
            try {
                ensureOpen();
                String statement = "DELETE FROM '" + table + "' WHERE val4=1";
                sqlStatement = database.compileStatement(statement);
                sqlStatement.execute();
            } catch (Exception ex) {
                throw new StoreException("Error while delete marked records" + ex.getLocalizedMessage(), ex);
            } finally {
                if (sqlStatement != null) {
                    sqlStatement.close();
                }
            }
        }
    }

    @Override
    public void setDatabase(SQLiteDatabase newDatabase) {
        // Replaces the connection without locking and without closing the previous one. All later
        // calls use the new connection.
        database = newDatabase;
    }

    /**
     * Runs caller-supplied SQL verbatim with no bound parameters. Whatever goes wrong, the
     * StoreException carries the same migration message, with the original exception as its cause.
     */
    @Override
    public void executeStatement(String statement) throws StoreException {
        synchronized (lock) {
            SQLiteStatement statObj = null;
            try {
                ensureOpen();
                statObj = database.compileStatement(statement);
                statObj.execute();
            } catch (Exception ex) {
                throw new StoreException("unable to migrate data", ex);
            } finally {
                if (statObj != null) {
                    statObj.close();
                }
            }
        }
    }

    @Override
    public void deleteMarkedRecords(String table) throws StoreException {
        deleteMarked(table);
    }

    /**
     * The alias goes into the SQL unquoted, so it must be a plain identifier matching the name
     * given to attachDatabase.
     */
    @Override
    public void detachDatabase(String name) throws StoreException {
        synchronized (lock) {
            SQLiteStatement statObj = null;
            try {
                ensureOpen();
                String statement = "DETACH DATABASE " + name;
                statObj = database.compileStatement(statement);
                statObj.execute();
            } catch (Exception ex) {
                throw new StoreException("unable to detach database", ex);
            } finally {
                if (statObj != null) {
                    statObj.close();
                }
            }
        }
    }

    /**
     * Looks the name up in sqlite_master through a bound parameter. An unqualified sqlite_master
     * covers only the main schema, so tables in attached databases are not found. Any matching row
     * gives true.
     */
    @Override
    public boolean tableExists(String table) throws StoreException {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureOpen();
                String statement = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
                cursor = database.rawQuery(statement, new String[]{table});
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                }
            } catch (Exception ex) {
                throw new StoreException("error while check if database table is existing", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return false;
        }
    }

    /**
     * Returns the ids of all rows in no set order. An empty table gives an empty list, not null.
     */
    @Override
    public List<String> listRecordIds(String table) throws StoreException {
        synchronized (lock) {
            List<String> recordIds = new ArrayList<String>();
            Cursor cursor = null;
            try {
                ensureOpen();
                SQLiteQueryBuilder query = new SQLiteQueryBuilder();
                query.setTables(table);
                cursor = query.query(database, new String[]{"id"}, null, null, null, null, null);
                if (cursor.getCount() > 0) {
                    int columnIdIndex = cursor.getColumnIndex("id");
                    cursor.moveToFirst();
                    // Walks from the first row until past the last. getCount is checked first, so
                    // an empty cursor is never read.
                    while (!cursor.isAfterLast()) {
                        String recordId = cursor.getString(columnIdIndex);
                        recordIds.add(recordId);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                throw new StoreException("Error while loading records", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return recordIds;
        }
    }

    /**
     * Full record schema: id is the text primary key, val0 and val1 are integers defaulting to 0,
     * and val2 and val3 are blobs. val4 is the deletion flag (0 live, 1 marked), record holds the
     * payload, and mainfile holds the main-file id matched by markRecordsDeleted and
     * listMainRecordIds. There is no IF NOT EXISTS, so creating an existing table fails with
     * StoreException.
     */
    @Override
    public void createTable(String table) throws StoreException {
        synchronized (lock) {
            SQLiteStatement statObj = null;
            try {
                ensureOpen();
                String statement = "CREATE TABLE '" + table + "' ("
                        + "id TEXT PRIMARY KEY, "
                        + "val0 INTEGER DEFAULT 0, "
                        + "val1 INTEGER DEFAULT 0, "
                        + "val2 BLOB, "
                        + "val3 BLOB , "
                        + "val4 INTEGER DEFAULT 0, "
                        + "record BLOB, "
                        + "mainfile TEXT DEFAULT NULL)";

                statObj = database.compileStatement(statement);
                statObj.execute();
            } catch (Exception ex) {
                throw new StoreException("error while create database table", ex);
            } finally {
                if (statObj != null) {
                    statObj.close();
                }
            }
        }
    }

    /**
     * Drops the table along with its rows and indexes. A missing table makes the statement fail,
     * which surfaces as StoreException.
     */
    @Override
    public void dropTable(String table) throws StoreException {
        synchronized (lock) {
            SQLiteStatement statObj = null;
            try {
                ensureOpen();
                String statement = "DROP TABLE '" + table + "'";
                statObj = database.compileStatement(statement);
                statObj.execute();
            } catch (Exception ex) {
                throw new StoreException("error while create database table", ex);
            } finally {
                if (statObj != null) {
                    statObj.close();
                }
            }
        }
    }

    @Override
    public List<String> listMainRecordIds(String table) throws StoreException {
        synchronized (lock) {
            List<String> recordIds = new ArrayList<String>();
            Cursor cursor = null;
            try {
                ensureOpen();
                SQLiteQueryBuilder query = new SQLiteQueryBuilder();
                query.setTables(table);
                // Keeps only rows whose id equals their own mainfile. Rows with a NULL mainfile
                // drop out, because a comparison with NULL is never true. Example: rows (m1,
                // mainfile m1) and (a1, mainfile m1) yield just [m1].
                query.appendWhere("id=mainfile");
                cursor = query.query(database, new String[]{"id"}, null, null, null, null, null);
                if (cursor.getCount() > 0) {
                    int columnIdIndex = cursor.getColumnIndex("id");
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        String recordId = cursor.getString(columnIdIndex);
                        recordIds.add(recordId);
                        cursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                throw new StoreException("Error while loading records", ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return recordIds;
        }
    }

    /**
     * Reduced schema with no val4 or mainfile column. Deletion marking, loadEntry, saveRecord and
     * listMainRecordIds therefore fail on tables made here, while upsertRecord, updateRecord,
     * loadRecord, listRecordIds and clearTable work.
     */
    @Override
    public void createSimpleTable(String table) throws StoreException {
        synchronized (lock) {
            SQLiteStatement statObj = null;
            try {
                ensureOpen();
                String statement = "CREATE TABLE '" + table + "' ("
                        + "id TEXT PRIMARY KEY, "
                        + "val0 INTEGER DEFAULT 0, "
                        + "val1 INTEGER DEFAULT 0, "
                        + "val2 BLOB, "
                        + "val3 BLOB , "
                        + "record BLOB)";

                statObj = database.compileStatement(statement);
                statObj.execute();
            } catch (Exception ex) {
                throw new StoreException("error while create database table", ex);
            } finally {
                if (statObj != null) {
                    statObj.close();
                }
            }
        }
    }

    @Override
    public void createIndex(String table, String index, String column) throws StoreException {
        synchronized (lock) {
            SQLiteStatement sqlStatement = null;
            try {
                ensureOpen();
                // The index name is the table and index joined by an underscore: table t1, index
                // ix and column val0 give CREATE INDEX t1_ix ON t1(val0). Names are unquoted here,
                // and a second call with the same pair fails because the index already exists.
                String statement = "CREATE INDEX " + table + "_" + index + " ON " + table + "(" + column + ")";
                sqlStatement = database.compileStatement(statement);
                sqlStatement.execute();
            } catch (Exception ex) {
                throw new StoreException("Error while create index", ex);
            } finally {
                if (sqlStatement != null) {
                    sqlStatement.close();
                }
            }
        }
    }

    /**
     * Sets auto_vacuum to FULL (1), so the file shrinks at each commit. SQLite applies a change of
     * this mode only to a database with no tables yet, or after a VACUUM, so it has to run before
     * createTable to matter.
     */
    @Override
    public void enableAutoVacuum() throws StoreException {
        synchronized (lock) {
            SQLiteStatement statObj = null;
            try {
                ensureOpen();
                statObj = database.compileStatement("PRAGMA auto_vacuum = '1';");
                statObj.execute();
            } catch (Exception ex) {
                throw new StoreException("unable to set auto_vacuum", ex);
            } finally {
                if (statObj != null) {
                    statObj.close();
                }
            }
        }
    }

    @Override
    public long countMatches(String table, FileName filterAid, FileName filterGid) throws StoreException {
        throw new StoreException("Not Implemented in V2.3");
    }

    /**
     * Update-then-insert. The UPDATE touches only the record column of an existing row, keeping
     * its flags and mainfile. When no row has the id, insertRecord adds one with defaults for
     * every other column. Example: id r7 is absent, the update count is 0, so INSERT (r7, bytes)
     * runs under the same lock.
     */
    @Override
    public void upsertRecord(String table, KeyedRecord data) throws StoreException {
        synchronized (lock) {
            SQLiteStatement sqlStatement = null;
            try {
                ensureOpen();
                String statement = "UPDATE '" + table + "' SET record=? WHERE id=?";
                sqlStatement = database.compileStatement(statement);
                sqlStatement.bindBlob(1, data.getRecord());
                sqlStatement.bindString(2, data.getId());
                if (sqlStatement.executeUpdateDelete() <= 0) {
                    insertRecord(table, data.getId(), data.getRecord());
                }
            } catch (Exception ex) {
                throw new StoreException("Error while updating data " + ex.getLocalizedMessage(), ex);
            } finally {
                if (sqlStatement != null) {
                    sqlStatement.close();
                }
            }
        }
    }

    /**
     * Unlike upsertRecord, a missing id is an error here. Zero updated rows throws, and the catch
     * below rewraps that exception with its message appended. The row is located by the record's
     * label.
     */
    @Override
    public void updateRecord(String table, EncryptedRecord data) throws StoreException {
        synchronized (lock) {
            SQLiteStatement sqlStatement = null;
            try {
                ensureOpen();
                String statement = "UPDATE '" + table + "' SET record=? WHERE id=?";
                sqlStatement = database.compileStatement(statement);
                sqlStatement.bindBlob(1, data.getData());
                sqlStatement.bindString(2, data.getLabel());
                if (sqlStatement.executeUpdateDelete() <= 0) {
                    throw new StoreException("No rows modified");
                }
            } catch (Exception ex) {
                throw new StoreException("Error while updating data " + ex.getLocalizedMessage(), ex);
            } finally {
                if (sqlStatement != null) {
                    sqlStatement.close();
                }
            }
        }
    }

    /**
     * Checks only that a connection was set, not that it is still open. It takes no lock; most
     * callers run it inside their synchronized block.
     */
    private void ensureOpen() throws StoreException {
        if (database == null) {
            throw new StoreException("Unable to open database");
        }
    }

    @Override
    public void disableBusyTimeout() throws StoreException {
        if (database != null) {
            Cursor cursor = database.rawQuery("PRAGMA busy_timeout = 0;", null);
            if (cursor != null) {
                cursor.close();
            }
        } else {
            throw new StoreException("Unable to disable busy timeout");
        }
    }

    @Override
    public PlainRecord loadRecordAt(String table, int index) throws StoreException {
        throw new StoreException("Not Implemented in V2.3");
    }

    /**
     * Looks the id up through queryRecords, which escapes it into the WHERE clause. One row gives
     * a PlainRecord with that id and the record blob, and no row gives null. More than one row
     * throws, which cannot happen on tables from createTable or createSimpleTable because id is
     * their primary key.
     */
    @Override
    public PlainRecord loadRecord(String table, String recordId) throws StoreException {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureOpen();
                String[] columns = new String[]{"record"};
                cursor = queryRecords(table, recordId, columns);
                int resultCount = cursor.getCount();
                if (resultCount > 1) {
                    throw new StoreException("Error while loading record, more found as expected, count:" + resultCount);
                } else if (resultCount == 1) {
                    cursor.moveToFirst();
                    int recordIndex = cursor.getColumnIndex("record");
                    byte[] recordData = cursor.getBlob(recordIndex);
                    return new PlainRecord(recordId, recordData);
                } else {
                    return null;
                }
            } catch (Exception ex) {
                throw new StoreException("Error while loading record");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Ends the transaction without marking it successful, so Android rolls back its changes.
     * commitTransaction is the path that keeps them.
     */
    @Override
    public void endTransaction() throws StoreException {
        synchronized (lock) {
            ensureOpen();
            database.endTransaction();
        }
    }

    /**
     * Non-exclusive mode lets other connections keep reading during the transaction. Each call
     * must be matched by commitTransaction or endTransaction on the same thread.
     */
    @Override
    public void beginTransaction() throws StoreException {
        synchronized (lock) {
            ensureOpen();
            database.beginTransactionNonExclusive();
        }
    }

    /**
     * The path is wrapped in single quotes, so a path containing a single quote makes the
     * statement invalid. The alias is inlined bare and must be a plain identifier; it is the name
     * detachDatabase later takes.
     */
    @Override
    public void attachDatabase(String path, String name) throws StoreException {
        synchronized (lock) {
            SQLiteStatement statObj = null;
            try {
                ensureOpen();
                String statement = "ATTACH DATABASE '" + path + "' AS " + name;
                statObj = database.compileStatement(statement);
                statObj.execute();
            } catch (Exception ex) {
                throw new StoreException("unable to attach database", ex);
            } finally {
                if (statObj != null) {
                    statObj.close();
                }
            }
        }
    }

    @Override
    public String getPath() {
        if (database != null) {
            return database.getPath();
        }
        return "";
    }

    /**
     * Reads record and mainfile for one id through a bound parameter, with the table name inlined
     * unquoted. A NULL mainfile becomes a null FileName, and a stored value is parsed by
     * FileName.fromString; a parse failure surfaces as the generic StoreException. The returned
     * EncryptedRecord gets 0L as its first argument and an empty byte array as its last.
     */
    @Override
    public EncryptedRecord loadEntry(String table, FileName recordId) throws StoreException {
        synchronized (lock) {
            Cursor cursor = null;
            try {
                ensureOpen();
                String selection = "id=?";
                String statement = "SELECT record, mainfile"
                        + " FROM "
                        + table + " WHERE " + selection;
                cursor = database.rawQuery(statement, new String[]{recordId.toString()});
                int resultCount = cursor.getCount();
                if (resultCount > 1) {
                    throw new StoreException("Error while loading record, more found as expected, count:" + resultCount);
                } else if (resultCount == 1) {
                    cursor.moveToFirst();
                    int recordIndex = cursor.getColumnIndex("record");
                    String mainFileId = cursor.getString(cursor.getColumnIndex("mainfile"));
                    byte[] recordData = cursor.getBlob(recordIndex);
                    FileName mainFile = null;
                    if (mainFileId != null) {
                        mainFile = FileName.fromString(mainFileId);
                    }
                    return new EncryptedRecord(0L, recordData, recordId, mainFile, new byte[0]);
                } else {
                    return null;
                }
            } catch (Exception ex) {
                throw new StoreException("Error while loading record");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * INSERT OR REPLACE deletes any row with the same id and inserts a new one, so val0 to val4
     * return to their defaults. A record saved again after markRecordDeleted therefore loses its
     * deletion flag.
     */
    @Override
    public void saveRecord(String table, EncryptedRecord data) throws StoreException {
        // Reading the main file happens outside the lock, so a record without main file fails
        // before the lock is taken.
        try {
            String idValue = data.getLabel();
            String mainFileValue = data.getSecondary().toString();
            synchronized (lock) {
                SQLiteStatement sqlStatement = null;
                try {
                    ensureOpen();
                    String statement = "INSERT OR REPLACE INTO " + table + " (id, "
                            + "record, "
                            + "mainfile"
                            + ") VALUES(?, ?, ?)";
                    sqlStatement = database.compileStatement(statement);
                    sqlStatement.bindString(1, idValue);
                    sqlStatement.bindBlob(2, data.getData());
                    sqlStatement.bindString(3, mainFileValue);
                    // executeInsert reports a failed insert as -1. The StoreException thrown here
                    // is caught just below and wrapped once more.
                    if (sqlStatement.executeInsert() == -1) {
                        throw new StoreException("Error while inserting data");
                    }
                } catch (Exception ex) {
                    throw new StoreException("Error while inserting data", ex);
                } finally {
                    if (sqlStatement != null) {
                        sqlStatement.close();
                    }
                }
            }
        } catch (FileNameException | NullPointerException ex) {
            // Only exceptions from reading the id and main file arrive here; failures inside the
            // lock already come out as StoreException.
            throw new StoreException(ex);
        }
    }

    /**
     * Passes the same id as both id and main file, so the record and every record whose mainfile
     * names it get flagged. Example: m1, plus a1 and a2 pointing to m1, flags all three rows.
     * ensureOpen runs here without the lock; markRecordsDeleted takes it.
     */
    @Override
    public void markRecordDeleted(String table, FileName data) throws StoreException {
        try {
            ensureOpen();
            String column = data.toString();
            markRecordsDeleted(table, column, column);
        } catch (FileNameException ex) {
            throw new StoreException(ex);
        }
    }

    /**
     * Removes every row but keeps the table, its schema and its indexes.
     */
    @Override
    public void clearTable(String table) throws StoreException {
        synchronized (lock) {
            SQLiteStatement sqlStatement = null;
            try {
                ensureOpen();
                String statement = "DELETE FROM '" + table + "'";
                sqlStatement = database.compileStatement(statement);
                sqlStatement.execute();
            } catch (Exception e) {
                throw new StoreException("Error while deleting data", e);
            } finally {
                if (sqlStatement != null) {
                    sqlStatement.close();
                }
            }
        }
    }

    /**
     * setTransactionSuccessful has to come before endTransaction; ending first would roll the
     * changes back.
     */
    @Override
    public void commitTransaction() throws StoreException {
        synchronized (lock) {
            ensureOpen();
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    /**
     * Changes only the id column, so rows whose mainfile holds the old id keep pointing at it.
     * Renaming onto an id already present violates the primary key and throws. An unknown old id
     * updates zero rows, which is not treated as an error here.
     */
    @Override
    public void renameRecord(String source, String table, String oldId, String newId) throws StoreException {
        synchronized (lock) {
            SQLiteStatement statement = null;
            try {
                ensureOpen();
                String value = "UPDATE " + table + " SET id=? where id=?";
                statement = database.compileStatement(value);
                statement.bindString(1, newId);
                statement.bindString(2, oldId);
                if (statement.executeUpdateDelete() == -1) {
                    throw new StoreException("Error while updating data");
                }
            } catch (Exception ex) {
                throw new StoreException("Error while inserting data", ex);
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
    }

    /**
     * Sets val4 to 1 on rows matching either the id or the mainfile value. When nothing matches,
     * the zero count throws, so callers learn the id was unknown.
     */
    private void markRecordsDeleted(String table, String idValue, String mainFileValue) throws StoreException {
        synchronized (lock) {
            SQLiteStatement sqlStatement = null;
            try {
                ensureOpen();
                String statement = "UPDATE '" + table + "' SET val4=1 WHERE id=? OR mainfile=?";
                sqlStatement = database.compileStatement(statement);
                sqlStatement.bindString(1, idValue);
                sqlStatement.bindString(2, mainFileValue);
                if (sqlStatement.executeUpdateDelete() <= 0) {
                    throw new StoreException("Error while mark records as deleted, no records found");
                }
            } catch (Exception ex) {
                throw new StoreException("Error while mark records as deleted " + ex.getLocalizedMessage(), ex);
            } finally {
                if (sqlStatement != null) {
                    sqlStatement.close();
                }
            }
        }
    }

    /**
     * Plain INSERT, so an id that already exists fails on the primary key. Only id and record are
     * written, leaving the other columns at their defaults. Reached from upsertRecord after its
     * update matched nothing.
     */
    private void insertRecord(String table, String idValue, byte[] data) throws StoreException {
        synchronized (lock) {
            SQLiteStatement sqlStatement = null;
            try {
                ensureOpen();
                String statement = "INSERT INTO '" + table + "' (id, "
                        + "record) VALUES(?, ?)";

                sqlStatement = database.compileStatement(statement);
                sqlStatement.bindString(1, idValue);
                sqlStatement.bindBlob(2, data);
                if (sqlStatement.executeInsert() == -1) {
                    throw new StoreException("Error while inserting data");
                }
            } catch (Exception ex) {
                throw new StoreException("Error while inserting data", ex);
            } finally {
                if (sqlStatement != null) {
                    sqlStatement.close();
                }
            }
        }
    }

    /**
     * Builds a SELECT of the given columns. A non-null id becomes an escaped string literal in the
     * WHERE clause, and a null id selects every row. It takes no lock and relies on the caller's;
     * the caller must close the returned cursor.
     */
    private Cursor queryRecords(String table, String columnId, String[] columnVals) throws StoreException {
        if (database != null) {
            SQLiteQueryBuilder query = new SQLiteQueryBuilder();
            query.setTables(table);
            if (columnId != null) {
                query.appendWhere("id=");
                query.appendWhereEscapeString(columnId);
            }
            return query.query(database, columnVals, null, null, null, null, null);
        } else {
            throw new StoreException("Unable to open database");
        }
    }
}
