/*
 * One table per subclass, mapping an integer id to an integer status. Each subclass fixes the file
 * name, table, key column and default status in its constructor; putStatus upserts and readStatus
 * falls back to the default. Both are package-private, so only classes in this package reach them,
 * and they lock the helper so calls from different threads do not overlap. A version bump drops
 * all stored statuses.
 */
package net.draveza.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A status number per id, in one table; an id without a row reads as the given default status.
 */
abstract class StatusDatabase extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String KEY_STATUS = "status";

    private final String mTable;
    private final String mKeyId;
    private final int mDefaultStatus;

    StatusDatabase(Context context, String databaseName, String table, String keyId, int defaultStatus) {
        super(context, databaseName, null, DATABASE_VERSION);
        mTable = table;
        mKeyId = keyId;
        mDefaultStatus = defaultStatus;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key column is the primary key, so each id holds at most one status.
        db.execSQL("CREATE TABLE " + mTable + " (" + mKeyId + " INTEGER PRIMARY KEY, " + KEY_STATUS + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: the table is dropped and recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + mTable);
        onCreate(db);
    }

    synchronized void putStatus(int id, int status) {
        ContentValues values = new ContentValues();
        values.put(mKeyId, id);
        values.put(KEY_STATUS, status);
        // REPLACE overwrites the row of an existing id, so setting a status again just changes it.
        getWritableDatabase().insertWithOnConflict(mTable, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    synchronized int readStatus(int id) {
        // Example: with default 4, id 17 without a row reads 4; after putStatus(17, 3) it reads 3.
        int status = mDefaultStatus;
        Cursor cursor = getReadableDatabase().query(mTable, new String[] { KEY_STATUS }, mKeyId + " = ?",
                new String[] { String.valueOf(id) }, null, null, null);
        if (cursor.moveToFirst()) {
            status = cursor.getInt(0);
        }
        cursor.close();
        return status;
    }

    public synchronized void clear() {
        // Afterwards every id reads as the default status.
        getWritableDatabase().delete(mTable, null, null);
    }
}
