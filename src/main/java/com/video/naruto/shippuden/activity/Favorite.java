/*
 * Lists entries from FavoriteDB in a vertical RecyclerView through AdapterFavorite, which also
 * receives adSakti and a SmartUtils. Offline it only shows DialogOffline with its exit choice;
 * online it loads the banner and interstitial, then sets the adapter. Back and the toolbar arrow
 * close it only when adSakti.showInterstitial returns false.
 */
package com.video.naruto.shippuden.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.video.naruto.R;
import com.video.naruto.shippuden.adapter.AdapterFavorite;
import com.video.naruto.shippuden.database.FavoriteDB;
import com.video.naruto.shippuden.dialog.DialogOffline;
import com.video.naruto.shippuden.network.NetUtils;
import com.video.naruto.shippuden.utils.SmartUtils;

public class Favorite extends ActivityHeader {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        NetUtils netUtils = new NetUtils(this);
        FavoriteDB favoriteDB = new FavoriteDB(this);
        SmartUtils smartUtils = new SmartUtils(this);
        LinearLayout adView = findViewById(R.id.adView);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });
        // Offline, no adapter is set, so the list stays empty.
        if(!netUtils.isOnline()){
            dialogOffline.show();
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();
            AdapterFavorite adapterFavorite = new AdapterFavorite(this, adSakti, favoriteDB, smartUtils);
            recyclerView.setAdapter(adapterFavorite);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The up arrow is reported as handled even when the screen stays open, so
                // ActivityHeader never sees it.
                if(!adSakti.showInterstitial()) {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen only when showInterstitial returns false; otherwise the press is
        // consumed and nothing else happens.
        if(!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

}
