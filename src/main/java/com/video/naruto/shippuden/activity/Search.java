/*
 * Shows video search results by hosting one FragmentSearch for the intent's query, with the query
 * as the toolbar title. When the device is offline, only DialogOffline appears, and its exit
 * callback calls exit(). In that case no ads are loaded and no fragment is added. Both the home
 * button and back pass through adSakti first, and they close the screen only when showInterstitial
 * returns false.
 */
package com.video.naruto.shippuden.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.video.naruto.R;
import com.video.naruto.shippuden.dialog.DialogOffline;
import com.video.naruto.shippuden.fragment.FragmentSearch;
import com.video.naruto.shippuden.network.NetUtils;

/**
 * Video results for the "query" extra. A new search from this screen replaces it.
 */
public class Search extends ActivityHeader {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIsSearch();
        setContentView(R.layout.search);
        String query = getIntent().getStringExtra("query");
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(query);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        NetUtils netUtils = new NetUtils(this);
        LinearLayout adView = findViewById(R.id.adView);
        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });
        if (!netUtils.isOnline()) {
            dialogOffline.show();
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();
            // A recreated activity gets its fragment back from the fragment manager.
            if (savedInstanceState == null) {
                // The fragment reads its search from these arguments: the query text, plus a
                // result type that this screen always sets to video.
                Bundle bundle = new Bundle();
                bundle.putString("query", query);
                bundle.putString("type", "video");
                FragmentSearch fragmentSearch = new FragmentSearch();
                fragmentSearch.setArguments(bundle);
                fragmentSearch.setAdSakti(adSakti);
                getSupportFragmentManager().beginTransaction().add(R.id.content, fragmentSearch).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns true either way, so a home tap is never passed to the superclass. The
                // screen closes only when showInterstitial returns false.
                if (!adSakti.showInterstitial()) {
                    finish();
                    // These slide the screen out in the reverse of the slide_from_right and
                    // slide_to_left pair used when opening screens.
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Unlike the default back handling, the activity is not finished while showInterstitial
        // returns true.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
