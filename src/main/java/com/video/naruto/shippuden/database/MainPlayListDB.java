package com.video.naruto.shippuden.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The playlists of MainPlaylist: type "1" a saved YouTube playlist (playlistId is its YouTube id),
 * type "2" a local one whose videos PlaylistDB keeps under this row's id.
 */
public class MainPlayListDB extends SQLiteOpenHelper {

    private static final String[] COLUMNS = {"id", "type", "playlistId", "count", "title", "thumb"};

    public MainPlayListDB(Context context) {
        super(context, "main_playlist.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE playlist (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, playlistId TEXT, count INTEGER, title TEXT, thumb TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A null thumb is stored as "", which the adapter takes for "no image". Returns the new id.
     */
    public long add(String type, String playlistId, int count, String title, String thumb) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("playlistId", playlistId);
        values.put("count", count);
        values.put("title", title);
        values.put("thumb", thumb == null ? "" : thumb);
        return getWritableDatabase().insert("playlist", null, values);
    }

    /**
     * Whether this YouTube playlist is already saved.
     */
    public boolean exists(String playlistId) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "playlist", "type = '1' AND playlistId = ?", new String[]{playlistId}) > 0;
    }

    /**
     * Keys id, type, playlistId, count, title, thumb, in added order.
     */
    public ArrayList<HashMap<String, String>> list() {
        return HistoryDB.rows(getReadableDatabase().query("playlist", COLUMNS, null, null, null, null, "id"));
    }

    /**
     * The local (type "2") rows, same keys as list().
     */
    public ArrayList<HashMap<String, String>> local() {
        return HistoryDB.rows(getReadableDatabase().query("playlist", COLUMNS, "type = '2'", null, null, null, "id"));
    }

    /**
     * The YouTube ids of the saved playlists joined by ",", "" when there are none.
     */
    public String playlistIds() {
        ArrayList<String> ids = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("playlist", new String[]{"playlistId"}, "type = '1'", null, null, null, "id");
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return TextUtils.join(",", ids);
    }

    public void updateCount(String playlistId, int itemCount) {
        ContentValues values = new ContentValues();
        values.put("count", itemCount);
        getWritableDatabase().update("playlist", values, "type = '1' AND playlistId = ?", new String[]{playlistId});
    }

    public void delete(String id) {
        getWritableDatabase().delete("playlist", "id = ?", new String[]{id});
    }

    /**
     * The row's title, "" when there is no such row.
     */
    public String title(int id) {
        Cursor cursor = getReadableDatabase().query("playlist", new String[]{"title"}, "id = ?", new String[]{String.valueOf(id)}, null, null, null);
        String title = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return title;
    }

    public void updateTitle(int id, String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        getWritableDatabase().update("playlist", values, "id = ?", new String[]{String.valueOf(id)});
    }
}
