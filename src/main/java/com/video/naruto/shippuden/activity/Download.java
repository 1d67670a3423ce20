/*
 * Lists entries from DownloadDB in a vertical RecyclerView through AdapterDownload, which is given
 * this activity, adSakti and a ShareUtils. Offline it only shows DialogOffline with its exit
 * choice; online it loads the banner and interstitial and sets the adapter. setBroadcastReceiver
 * lets other code hand this screen a receiver, which onDestroy unregisters before the base class
 * passes the event to adSakti. Back and the toolbar arrow close the screen only when
 * adSakti.showInterstitial returns false.
 */
package com.video.naruto.shippuden.activity;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.video.naruto.R;
import com.video.naruto.shippuden.adapter.AdapterDownload;
import com.video.naruto.shippuden.database.DownloadDB;
import com.video.naruto.shippuden.dialog.DialogOffline;
import com.video.naruto.shippuden.network.NetUtils;
import com.video.naruto.shippuden.utils.ShareUtils;

public class Download extends ActivityHeader {

    /**
     * Null until setBroadcastReceiver is called; only the last receiver set is unregistered.
     */
    private BroadcastReceiver broadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        ShareUtils shareUtils = new ShareUtils(this);
        LinearLayout adView = findViewById(R.id.adView);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        NetUtils netUtils = new NetUtils(this);
        DownloadDB downloadDB = new DownloadDB(this);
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
            // this is passed twice, once as the context and once as the activity.
            AdapterDownload adapterDownload = new AdapterDownload(this, downloadDB, adSakti, this, shareUtils);
            recyclerView.setAdapter(adapterDownload);
        }
    }

    /**
     * Registering the receiver is left to the caller; this class only unregisters it, and a later
     * call replaces the stored reference.
     */
    public void setBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        this.broadcastReceiver = broadcastReceiver;
    }

    @Override
    public void onDestroy() {
        // Skipped when no receiver was set.
        if(broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The up arrow is reported as handled even when the screen stays open.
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
