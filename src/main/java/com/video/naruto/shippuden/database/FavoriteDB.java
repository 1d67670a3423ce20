/*
 * Reuses HistoryDB's table layout and its add-replaces-old-row behaviour in a favorite table
 * inside favorite.db, and adds removal and a membership check.
 */
package com.video.naruto.shippuden.database;

import android.content.Context;
import android.database.DatabaseUtils;

/**
 * The videos marked as favourite in ViewVideo, newest first, each once.
 */
public class FavoriteDB extends HistoryDB {

    public FavoriteDB(Context context) {
        super(context, "favorite");
    }

    public void remove(String videoId) {
        // Deletes by videoId, which the UNIQUE column keeps to at most one row.
        getWritableDatabase().delete(table, "videoId = ?", new String[]{videoId});
    }

    public boolean exists(String videoId) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), table, "videoId = ?", new String[]{videoId}) > 0;
    }
}
