package com.video.naruto.shippuden.adapter;

import android.content.Context;

import com.video.naruto.shippuden.ads.AdSakti;
import com.video.naruto.shippuden.database.FavoriteDB;
import com.video.naruto.shippuden.utils.SmartUtils;

/**
 * The favourite videos, as FavoriteDB held them when the adapter was made.
 */
public class AdapterFavorite extends AdapterVideo {

    public AdapterFavorite(Context context, AdSakti adSakti, FavoriteDB favoriteDB, SmartUtils smartUtils) {
        super(context, adSakti, favoriteDB.list(), smartUtils);
    }
}
