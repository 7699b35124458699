package net.draveza.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Fav status per outfit id: 1 = fav, 2 = not fav (3 is also read as not fav). The sync writes every
 * fav of the user, so an outfit without a row reads as 2: the Gallery's one button must not keep the
 * state of the outfit shown before.
 */
public class OutfitFavDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "outfit_favs.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "outfit_fav";
    private static final String KEY_ID = "outfit_id";
    private static final String KEY_STATUS = "status";

    public OutfitFavDatabase(Context context) {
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

    public synchronized void setFavStatus(int outfitId, int status) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, outfitId);
        values.put(KEY_STATUS, status);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized int getFavStatus(int outfitId) {
        int status = 2;
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] { KEY_STATUS }, KEY_ID + " = ?",
                new String[] { String.valueOf(outfitId) }, null, null, null);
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
