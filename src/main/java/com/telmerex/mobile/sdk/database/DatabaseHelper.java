/*
 * Keeps up to three process-wide SQLiteOpenHelper singletons, one per slot, and hands their
 * writable databases to SqliteRecordStore through package-private accessors. Each getter builds
 * its slot's helper on the first call and returns that same object afterwards, so a name and
 * version passed on a later call are ignored. onCreate and onUpgrade do nothing, so tables come
 * only from the store's createTable.
 */
package com.telmerex.mobile.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper primaryInstance = null;
    private static DatabaseHelper secondaryInstance = null;
    private static DatabaseHelper tertiaryInstance = null;

    private DatabaseHelper(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one helper for the
     * slot.
     */
    public static synchronized DatabaseHelper getTertiaryInstance(Context context, String databaseName,
                                                                  int databaseVersion) {
        if (tertiaryInstance == null) {
            tertiaryInstance = new DatabaseHelper(context, databaseName, databaseVersion);
        }
        return tertiaryInstance;
    }

    public static synchronized DatabaseHelper getPrimaryInstance(Context context, String databaseName,
                                                                 int databaseVersion) {
        if (primaryInstance == null) {
            primaryInstance = new DatabaseHelper(context, databaseName, databaseVersion);
        }
        return primaryInstance;
    }

    public static synchronized DatabaseHelper getSecondaryInstance(Context context, String databaseName,
                                                                   int databaseVersion) {
        if (secondaryInstance == null) {
            secondaryInstance = new DatabaseHelper(context, databaseName, databaseVersion);
        }
        return secondaryInstance;
    }

    /**
     * Returns the primary slot's database whichever helper it is called on, so getPrimaryInstance
     * must have run first or the static field is still null; the secondary and tertiary accessors
     * follow the same rule for their slots.
     */
    SQLiteDatabase primaryDatabase() {
        return primaryInstance.getWritableDatabase();
    }

    SQLiteDatabase secondaryDatabase() {
        return secondaryInstance.getWritableDatabase();
    }

    SQLiteDatabase tertiaryDatabase() {
        return tertiaryInstance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // ignored
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // ignored
    }
}
