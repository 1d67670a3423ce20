package com.video.naruto.shippuden.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The videos opened in ViewVideo, newest first, each once.
 */
public class HistoryDB extends SQLiteOpenHelper {

    final String table;

    public HistoryDB(Context context) {
        this(context, "history");
    }

    /**
     * The same list of videos in a table and database file of another name.
     */
    HistoryDB(Context context, String table) {
        super(context, table + ".db", null, 1);
        this.table = table;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, videoId TEXT UNIQUE, title TEXT, channel TEXT, duration TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A video already in the list replaces its old row, so it moves to the top.
     */
    public void add(String videoId, String title, String channel, String duration) {
        ContentValues values = new ContentValues();
        values.put("videoId", videoId);
        values.put("title", title);
        values.put("channel", channel);
        values.put("duration", duration);
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Keys videoId, title, channel, duration.
     */
    public ArrayList<HashMap<String, String>> list() {
        return rows(getReadableDatabase().query(table, new String[]{"videoId", "title", "channel", "duration"}, null, null, null, null, "id DESC"));
    }

    public void clear() {
        getWritableDatabase().delete(table, null, null);
    }

    /**
     * Every row of the cursor as a map of its column names to their text, for all the database
     * classes. Closes the cursor.
     */
    static ArrayList<HashMap<String, String>> rows(Cursor cursor) {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            HashMap<String, String> map = new HashMap<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                map.put(cursor.getColumnName(i), cursor.getString(i));
            }
            list.add(map);
        }
        cursor.close();
        return list;
    }
}
