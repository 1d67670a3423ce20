/*
 * Shows one local playlist's videos, read once from PlaylistDB by the playlist's id when the
 * adapter is built.
 */
package com.video.naruto.shippuden.adapter;

import android.content.Context;

import com.video.naruto.shippuden.ads.AdSakti;
import com.video.naruto.shippuden.database.PlaylistDB;
import com.video.naruto.shippuden.utils.SmartUtils;

/**
 * The videos of one local playlist, in added order.
 */
public class AdapterPlaylist extends AdapterVideo {

    /**
     * The int id of a local playlist is passed straight to PlaylistDB.list.
     */
    public AdapterPlaylist(Context context, AdSakti adSakti, int playlistId, PlaylistDB playlistDB, SmartUtils smartUtils) {
        super(context, adSakti, playlistDB.list(playlistId), smartUtils);
    }
}
