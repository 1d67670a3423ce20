package com.video.naruto.shippuden.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The videos marked as favourite in ViewVideo, newest first, each once.
 */
public class FavoriteDB extends SQLiteOpenHelper {

    public FavoriteDB(Context context) {
        super(context, "favorite.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE favorite (id INTEGER PRIMARY KEY AUTOINCREMENT, videoId TEXT UNIQUE, title TEXT, channel TEXT, duration TEXT)");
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
        getWritableDatabase().insertWithOnConflict("favorite", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(String videoId) {
        getWritableDatabase().delete("favorite", "videoId = ?", new String[]{videoId});
    }

    public boolean exists(String videoId) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "favorite", "videoId = ?", new String[]{videoId}) > 0;
    }

    /**
     * Keys videoId, title, channel, duration.
     */
    public ArrayList<HashMap<String, String>> list() {
        return HistoryDB.rows(getReadableDatabase().query("favorite", new String[]{"videoId", "title", "channel", "duration"}, null, null, null, null, "id DESC"));
    }
}
