/*
 * Keeps notifications in one table, the id as INTEGER PRIMARY KEY and the Notification's JSON as
 * text. Writes turn a Notification into JSON and upsert it by id; reads parse each stored string
 * back through the Notification(JSONObject) constructor. Every public method locks the helper, so
 * reads and writes from different threads do not overlap. A version bump runs onUpgrade, which
 * discards all stored notifications.
 */
package net.draveza.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import net.draveza.objects.Notification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores notifications by id, each as the JSON form Notification writes and reads itself.
 */
public class NotificationDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "notifications.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "notification";
    private static final String KEY_ID = "id";
    private static final String KEY_DATA = "data";

    public NotificationDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // As INTEGER PRIMARY KEY the id is unique, which is what lets setNotification replace an
        // existing notification of the same id.
        db.execSQL("CREATE TABLE " + TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_DATA + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration: the table is dropped and recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public synchronized ArrayList<Notification> getNotifications() {
        ArrayList<Notification> notifications = new ArrayList<Notification>();
        // Sorted by id, highest first: stored ids 3, 7, 5 come back as 7, 5, 3.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] { KEY_DATA }, null, null, null, null, KEY_ID + " DESC");
        while (cursor.moveToNext()) {
            // A row whose text fails to parse is skipped, so the list can be shorter than the row
            // count.
            Notification notification = fromData(cursor.getString(0));
            if (notification != null) {
                notifications.add(notification);
            }
        }
        cursor.close();
        return notifications;
    }

    public synchronized Notification getNotification(Integer id) {
        Notification notification = null;
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] { KEY_DATA }, KEY_ID + " = ?",
                new String[] { String.valueOf(id) }, null, null, null);
        if (cursor.moveToFirst()) {
            notification = fromData(cursor.getString(0));
        }
        cursor.close();
        return notification;
    }

    /**
     * Inserts or replaces the notification. Returns 0 on success, -1 otherwise.
     */
    public synchronized int setNotification(Notification notification) {
        JSONObject data = notification.getJSONObject();
        // Without a JSON form nothing is written.
        if (data == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_ID, notification.getId());
        values.put(KEY_DATA, data.toString());
        // REPLACE deletes a row with the same id before inserting; insertWithOnConflict returns -1
        // on failure, otherwise the row id, mapped here to 0.
        return getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1 ? -1 : 0;
    }

    public synchronized boolean deleteNotification(Integer id) {
        // True only when a row with that id existed.
        return getWritableDatabase().delete(TABLE, KEY_ID + " = ?", new String[] { String.valueOf(id) }) > 0;
    }

    public synchronized void clear() {
        // A null where clause deletes every row; the table itself stays.
        getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * Returns null instead of throwing, so callers treat bad JSON as a missing notification.
     */
    private Notification fromData(String data) {
        try {
            return new Notification(new JSONObject(data));
        } catch (JSONException e) {
            return null;
        }
    }
}
