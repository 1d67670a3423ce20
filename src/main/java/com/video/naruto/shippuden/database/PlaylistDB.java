/*
 * Keeps playlist videos in one SQLite table, video, where the autoincrement id gives the order
 * they were added in and the UNIQUE (playlistId, videoId) pair lets add skip duplicates. list,
 * videoIds and count each read only the rows of one playlistId. deletePls removes all rows of a
 * playlist in a single statement. list passes its cursor to HistoryDB.rows, which builds the
 * result maps.
 */
package com.video.naruto.shippuden.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The videos of the local playlists, under the MainPlayListDB row id, in added order.
 */
public class PlaylistDB extends SQLiteOpenHelper {

    public PlaylistDB(Context context) {
        // This is version 1 and onUpgrade is empty, so a schema change needs a version bump and
        // upgrade code, or existing installs keep the old table.
        super(context, "playlist.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE video (id INTEGER PRIMARY KEY AUTOINCREMENT, playlistId INTEGER, videoId TEXT, title TEXT, thumb TEXT, duration TEXT, UNIQUE (playlistId, videoId))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A video already in that playlist is ignored and keeps its place.
     */
    public void add(int playlistId, String videoId, String title, String thumb, String duration) {
        ContentValues values = new ContentValues();
        values.put("playlistId", playlistId);
        values.put("videoId", videoId);
        values.put("title", title);
        values.put("thumb", thumb);
        values.put("duration", duration);
        // CONFLICT_IGNORE keeps the existing row and its id, so a re-added video does not move;
        // insertWithOnConflict then returns -1.
        getWritableDatabase().insertWithOnConflict("video", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Keys videoId, title, thumb, duration.
     */
    public ArrayList<HashMap<String, String>> list(int playlistId) {
        // Ordering by id gives the added order, because AUTOINCREMENT ids only grow.
        return HistoryDB.rows(getReadableDatabase().query("video", new String[]{"videoId", "title", "thumb", "duration"}, "playlistId = ?", new String[]{String.valueOf(playlistId)}, null, null, "id"));
    }

    public int count(int playlistId) {
        // queryNumEntries runs a SQL COUNT, so no rows are loaded; an unknown playlistId gives 0.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "video", "playlistId = ?", new String[]{String.valueOf(playlistId)});
    }

    public void deletePls(String playlistId) {
        // The id is bound as a selection argument; a playlist with no rows deletes nothing and
        // raises no error.
        getWritableDatabase().delete("video", "playlistId = ?", new String[]{playlistId});
    }

    public ArrayList<String> videoIds(int playlistId) {
        ArrayList<String> ids = new ArrayList<>();
        // Same filter and id order as list, reading only the videoId column.
        Cursor cursor = getReadableDatabase().query("video", new String[]{"videoId"}, "playlistId = ?", new String[]{String.valueOf(playlistId)}, null, null, "id");
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }
}
