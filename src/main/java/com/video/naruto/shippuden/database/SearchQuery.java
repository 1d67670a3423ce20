package com.video.naruto.shippuden.database;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * The queries typed into the toolbar search, offered as suggestions while the text is short.
 */
public class SearchQuery extends SQLiteOpenHelper {

    public SearchQuery(Context context) {
        super(context, "search.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE search (id INTEGER PRIMARY KEY AUTOINCREMENT, query TEXT UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A repeated query replaces its old row, so it gets a new id and moves to the top.
     */
    public void add(String query) {
        ContentValues values = new ContentValues();
        values.put("query", query);
        getWritableDatabase().insertWithOnConflict("search", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Rows in ActivityHeader's column order (id, text, icon), newest first, with the icon
     * "history" where live suggestions have "default".
     */
    public MatrixCursor matrixCursor() {
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_ICON_1});
        Cursor cursor = getReadableDatabase().query("search", new String[]{"id", "query"}, null, null, null, null, "id DESC");
        while (cursor.moveToNext()) {
            matrixCursor.addRow(new Object[]{cursor.getLong(0), cursor.getString(1), "history"});
        }
        cursor.close();
        return matrixCursor;
    }
}
