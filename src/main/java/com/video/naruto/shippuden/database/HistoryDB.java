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

    public HistoryDB(Context context) {
        super(context, "history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, videoId TEXT UNIQUE, title TEXT, channel TEXT, duration TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A video already in the history replaces its old row, so it moves to the top.
     */
    public void add(String videoId, String title, String channel, String duration) {
        ContentValues values = new ContentValues();
        values.put("videoId", videoId);
        values.put("title", title);
        values.put("channel", channel);
        values.put("duration", duration);
        getWritableDatabase().insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Keys videoId, title, channel, duration.
     */
    public ArrayList<HashMap<String, String>> list() {
        return rows(getReadableDatabase().query("history", new String[]{"videoId", "title", "channel", "duration"}, null, null, null, null, "id DESC"));
    }

    public void clear() {
        getWritableDatabase().delete("history", null, null);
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
