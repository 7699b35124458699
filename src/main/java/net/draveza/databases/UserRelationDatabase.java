package net.draveza.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Relation status per user id: 3 = friend, 1 = invited (followed), 4 = no relation. A user without
 * a row reads as 4.
 */
public class UserRelationDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "user_relations.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "user_relation";
    private static final String KEY_ID = "user_id";
    private static final String KEY_STATUS = "status";
    private static final int STATUS_NONE = 4;

    public UserRelationDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_STATUS + " INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public synchronized void setUserStatus(Integer userId, int status) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, userId);
        values.put(KEY_STATUS, status);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized int getUserStatus(Integer userId) {
        int status = STATUS_NONE;
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] { KEY_STATUS }, KEY_ID + " = ?",
                new String[] { String.valueOf(userId) }, null, null, null);
        if (cursor.moveToFirst()) {
            status = cursor.getInt(0);
        }
        cursor.close();
        return status;
    }

    public synchronized void clear() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
