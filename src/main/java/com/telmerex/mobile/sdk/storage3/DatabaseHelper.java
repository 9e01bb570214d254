/*
 * Keeps up to four process-wide SQLiteOpenHelper instances. Each is created lazily by its own
 * synchronized factory method, cached in a static field, and used to hand out SQLite connections.
 * Factories and accessors cross over by field: getSecondaryInstance fills primaryHelper, which
 * getPrimaryDatabase reads, and getInstance fills quaternaryHelper, which getQuaternaryDatabase
 * reads. Each database accessor therefore needs its matching factory to have run first.
 */
package com.telmerex.mobile.sdk.storage3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static DatabaseHelper tertiaryHelper;
    private static DatabaseHelper secondaryHelper;
    private static DatabaseHelper primaryHelper;
    private static DatabaseHelper quaternaryHelper;

    private DatabaseHelper(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
    }

    /**
     * Only the first call builds the helper. Later calls return the cached one and ignore their
     * context, name and version, so each slot holds one database file for the whole process.
     */
    public static synchronized DatabaseHelper getInstance(Context context, String databaseName, int databaseVersion) {
        if (quaternaryHelper == null) {
            quaternaryHelper = new DatabaseHelper(context, databaseName, databaseVersion);
        }

        return quaternaryHelper;
    }

    public static synchronized DatabaseHelper getSecondaryInstance(Context context, String databaseName, int databaseVersion) {
        if (primaryHelper == null) {
            primaryHelper = new DatabaseHelper(context, databaseName, databaseVersion);
        }

        return primaryHelper;
    }

    public static synchronized DatabaseHelper getTertiaryInstance(Context context, String databaseName, int databaseVersion) {
        if (secondaryHelper == null) {
            secondaryHelper = new DatabaseHelper(context, databaseName, databaseVersion);
        }

        return secondaryHelper;
    }

    public static synchronized DatabaseHelper getQuaternaryInstance(Context context, String databaseName, int databaseVersion) {
        if (tertiaryHelper == null) {
            tertiaryHelper = new DatabaseHelper(context, databaseName, databaseVersion);
        }

        return tertiaryHelper;
    }

    /**
     * This reads a static field, not this instance, so the result is the same whichever helper it
     * is called on. If the field is still null because getSecondaryInstance has not run, it ends
     * in a NullPointerException.
     */
    public SQLiteDatabase getPrimaryDatabase() {
        return primaryHelper.getWritableDatabase();
    }

    public SQLiteDatabase getSecondaryDatabase() {
        return secondaryHelper.getReadableDatabase();
    }

    public SQLiteDatabase getTertiaryDatabase() {
        return tertiaryHelper.getWritableDatabase();
    }

    public SQLiteDatabase getQuaternaryDatabase() {
        return quaternaryHelper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
