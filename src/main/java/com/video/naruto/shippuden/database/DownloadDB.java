/*
 * Stores one row per download in its own SQLite file, keyed for callers by the text dlid, which is
 * UNIQUE. add() creates a waiting record, and updateProgress and updateState change it as the
 * download runs, while state() lets a running download poll for a stop request. stopList() writes
 * that stop request in bulk. Reads return rows as string maps through HistoryDB.rows.
 */
package com.video.naruto.shippuden.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.video.naruto.shippuden.services.DownloadServices;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The download records, one per dlid, with the progress and state DownloadServices keeps.
 */
public class DownloadDB extends SQLiteOpenHelper {

    /**
     * The column order here is the key set of data() and list(); the internal id is left out.
     */
    private static final String[] COLUMNS = {"dlid", "videoId", "url", "title", "itag", "ext", "mimeType", "codec",
            "quality", "filename", "savePath", "isUri", "size", "downloaded", "state", "thumb"};

    public DownloadDB(Context context) {
        super(context, "download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because dlid is UNIQUE, a second add with the same dlid is rejected;
        // SQLiteDatabase.insert then returns -1 instead of throwing, and add ignores that result.
        db.execSQL("CREATE TABLE download (id INTEGER PRIMARY KEY AUTOINCREMENT, dlid TEXT UNIQUE, videoId TEXT, url TEXT, title TEXT, "
                + "itag TEXT, ext TEXT, mimeType TEXT, codec TEXT, quality TEXT, filename TEXT, savePath TEXT, isUri INTEGER, "
                + "size INTEGER, downloaded INTEGER, state TEXT, thumb TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A new record waits (DOWNLOAD_WAIT) with nothing downloaded. isUri is stored as 1 or 0.
     */
    public void add(String dlid, String videoId, String url, String title, String itag, String ext, String mimeType,
                    String codec, String quality, String filename, String savePath, boolean isUri, long size, String thumb) {
        ContentValues values = new ContentValues();
        values.put("dlid", dlid);
        values.put("videoId", videoId);
        values.put("url", url);
        values.put("title", title);
        values.put("itag", itag);
        values.put("ext", ext);
        values.put("mimeType", mimeType);
        values.put("codec", codec);
        values.put("quality", quality);
        values.put("filename", filename);
        values.put("savePath", savePath);
        values.put("isUri", isUri ? 1 : 0);
        values.put("size", size);
        // downloaded starts at 0, and size keeps the caller's value until updateProgress
        // overwrites it.
        values.put("downloaded", 0L);
        values.put("state", DownloadServices.DOWNLOAD_WAIT);
        values.put("thumb", thumb);
        getWritableDatabase().insert("download", null, values);
    }

    public boolean exists(String dlid) {
        // Counts the matching rows; since dlid is UNIQUE, the count is 0 or 1.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "download", "dlid = ?", new String[]{dlid}) > 0;
    }

    /**
     * The record's columns as text (isUri "1"/"0"), null when there is no such dlid.
     */
    public HashMap<String, String> data(String dlid) {
        // rows() closes the cursor; only the first row is used, and a UNIQUE dlid allows at most
        // one.
        ArrayList<HashMap<String, String>> rows = HistoryDB.rows(getReadableDatabase().query("download", COLUMNS, "dlid = ?", new String[]{dlid}, null, null, null));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Every record, newest first, with the keys of data().
     */
    public ArrayList<HashMap<String, String>> list() {
        // Ordered by the autoincrement id, descending, so the most recently added record comes
        // first.
        return HistoryDB.rows(getReadableDatabase().query("download", COLUMNS, null, null, null, null, "id DESC"));
    }

    public void updateProgress(String dlid, long downloaded, long size) {
        ContentValues values = new ContentValues();
        values.put("downloaded", downloaded);
        values.put("size", size);
        // Both numbers are written each time, so a size learnt mid-download replaces the one given
        // to add; an unknown dlid updates nothing.
        getWritableDatabase().update("download", values, "dlid = ?", new String[]{dlid});
    }

    public void updateState(String dlid, String state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        getWritableDatabase().update("download", values, "dlid = ?", new String[]{dlid});
    }

    /**
     * The record's state, null when there is no such dlid.
     */
    public String state(String dlid) {
        Cursor cursor = getReadableDatabase().query("download", new String[]{"state"}, "dlid = ?", new String[]{dlid}, null, null, null);
        // The cursor is closed before returning in both cases.
        String state = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return state;
    }

    /**
     * Marks every download that is neither finished nor failed as stopped; a running download
     * ends when it reads that state.
     */
    public void stopList() {
        ContentValues values = new ContentValues();
        values.put("state", DownloadServices.DOWNLOAD_STOP);
        // For example, with records in the wait, finish and failed states, only the waiting one
        // becomes stopped; rows already stopped are rewritten with the same value.
        getWritableDatabase().update("download", values, "state NOT IN (?, ?)",
                new String[]{DownloadServices.DOWNLOAD_FINISH, DownloadServices.DOWNLOAD_FAILED});
    }
}
