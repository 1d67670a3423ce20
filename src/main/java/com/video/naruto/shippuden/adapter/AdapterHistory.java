/*
 * A video list filled once from HistoryDB.list(), with a way to empty it on screen.
 */
package com.video.naruto.shippuden.adapter;

import android.content.Context;

import com.video.naruto.shippuden.ads.AdSakti;
import com.video.naruto.shippuden.database.HistoryDB;
import com.video.naruto.shippuden.utils.SmartUtils;

/**
 * The watched videos, newest first.
 */
public class AdapterHistory extends AdapterVideo {

    public AdapterHistory(Context context, AdSakti adSakti, HistoryDB historyDB, SmartUtils smartUtils) {
        super(context, adSakti, historyDB.list(), smartUtils);
    }

    /**
     * Only the list given to the constructor is emptied; HistoryDB keeps its stored rows.
     */
    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }
}
