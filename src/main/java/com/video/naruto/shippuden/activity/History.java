/*
 * Lists entries from HistoryDB in a vertical RecyclerView through AdapterHistory, with a floating
 * button that clears them. historyDB and adapterHistory are kept as fields so clearHistory can
 * empty both the stored data and the list on screen. Offline it only shows DialogOffline with its
 * exit choice; back and the toolbar arrow close the screen only when adSakti.showInterstitial
 * returns false.
 */
package com.video.naruto.shippuden.activity;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.video.naruto.R;
import com.video.naruto.shippuden.adapter.AdapterHistory;
import com.video.naruto.shippuden.database.HistoryDB;
import com.video.naruto.shippuden.dialog.DialogOffline;
import com.video.naruto.shippuden.network.NetUtils;
import com.video.naruto.shippuden.utils.SmartUtils;

public class History extends ActivityHeader {

    private HistoryDB historyDB;
    /**
     * Assigned only on the online path; clearHistory uses it, and its only caller is the clear
     * listener attached in that same branch.
     */
    private AdapterHistory adapterHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        NetUtils netUtils = new NetUtils(this);
        SmartUtils smartUtils = new SmartUtils(this);
        historyDB = new HistoryDB(this);
        LinearLayout adView = findViewById(R.id.adView);
        FloatingActionButton clear = findViewById(R.id.clear);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });
        if(!netUtils.isOnline()){
            dialogOffline.show();
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();
            adapterHistory = new AdapterHistory(this, adSakti, historyDB, smartUtils);
            recyclerView.setAdapter(adapterHistory);
            // Attached only when online, so the button does nothing while offline.
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearHistory();
                }
            });
        }
    }

    private void clearHistory() {
        // Storage and the list on screen are cleared by separate calls; the adapter is not
        // reloaded from historyDB afterwards.
        historyDB.clear();
        adapterHistory.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The up arrow is reported as handled either way, so ActivityHeader never sees it.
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
        // consumed.
        if(!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

}
