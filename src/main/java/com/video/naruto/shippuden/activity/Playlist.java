/*
 * Shows one stored playlist as a vertical list and offers floating buttons to play it as video or
 * as audio, letting an interstitial ad take the tap first. When offline, onCreate only shows the
 * offline dialog, whose exit callback calls exit(), and sets up no ads, adapter or buttons. When
 * online, it reads the playlist id and name from the launching intent and hands the id, database
 * and utilities to AdapterPlaylist. It wires the buttons only when the database counts at least
 * one entry for that id. Back and the toolbar home button follow one rule: finish only when
 * showInterstitial() returns false.
 */
package com.video.naruto.shippuden.activity;

import android.content.Context;
import android.content.Intent;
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
import com.video.naruto.shippuden.adapter.AdapterPlaylist;
import com.video.naruto.shippuden.database.PlaylistDB;
import com.video.naruto.shippuden.dialog.DialogOffline;
import com.video.naruto.shippuden.network.NetUtils;
import com.video.naruto.shippuden.services.MusicPlayerServices;
import com.video.naruto.shippuden.services.VideoPlayServices;
import com.video.naruto.shippuden.utils.Preference;
import com.video.naruto.shippuden.utils.SmartUtils;

public class Playlist extends ActivityHeader {
    /**
     * Kept so the anonymous click listeners can build intents against this activity; it is
     * assigned at the start of onCreate, before any listener exists.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist);
        context = this;

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(true);
        }

        // preferences
        Preference preference = new Preference(this);

        // network utils
        NetUtils netUtils = new NetUtils(this);

        // init database
        PlaylistDB playlistDB = new PlaylistDB(this);

        // init utils
        SmartUtils smartUtils = new SmartUtils(this);

        // define widget
        LinearLayout adView = findViewById(R.id.adView);
        // Made visible below only when preference.features() is true; otherwise its visibility
        // stays as the layout sets it.
        FloatingActionButton playAudio = findViewById(R.id.playAudio);
        FloatingActionButton play = findViewById(R.id.play);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        // declare vertical list layout
        LinearLayoutManager linear = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false);
        recyclerView.setLayoutManager(linear);

        // dialog offline
        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        // if offline
        if (!netUtils.isOnline()) {
            // The offline path stops here: no banner, adapter or click listeners are set, so both
            // floating buttons do nothing.
            dialogOffline.show();
        } else {
            // smart banner
            adSakti.smartBanner(adView);

            // create interstitial ad and load interstitial ad
            adSakti.getInterstitial();

            // check for features
            if (preference.features()) {
                playAudio.setVisibility(View.VISIBLE);
            }

            // get intent
            Intent intent = getIntent();
            // A missing extra gives id 0, which is then used for the adapter and the count check
            // like any other id.
            final int playlistId = intent.getIntExtra("playlistId", 0);
            String playlistName = intent.getStringExtra("playlistName");
            setTitle(playlistName);

            // create new adapter
            AdapterPlaylist adapterPlaylist = new AdapterPlaylist(this,
                    adSakti,
                    playlistId,
                    playlistDB,
                    smartUtils);
            recyclerView.setAdapter(adapterPlaylist);

            // if playlist available
            if (playlistDB.count(playlistId) > 0) {
                // on floatingbutton click
                play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // if no interstitial was shown
                        if (!adSakti.showInterstitial()) {
                            // Value 1 starts the popup video service, and every other value goes
                            // to the YoutubePlay activity. That includes 0 and the 2 that Setting
                            // stores for audio popup; for example, a stored 2 reaches the default
                            // branch.
                            switch (preference.getVideoPlayer()) {
                                case 1: {
                                    Intent videoPopup = new Intent(context, VideoPlayServices.class);
                                    videoPopup.setAction(VideoPlayServices.PLAY_VIDEO);
                                    // Both routes pass the id under the key playlist, not under
                                    // playlistId as it was received.
                                    videoPopup.putExtra("playlist", playlistId);
                                    startService(videoPopup);
                                    break;
                                }
                                default: {
                                    Intent videoActivity = new Intent(context, YoutubePlay.class);
                                    videoActivity.putExtra("playlist", playlistId);
                                    startActivity(videoActivity);
                                    overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                    break;
                                }
                            }
                        }
                    }
                });

                // on floating button
                playAudio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // If an ad is shown, this tap starts nothing; the music service starts
                        // only on a tap where showInterstitial() returns false.
                        if (!adSakti.showInterstitial()) {
                            Intent intentMusic = new Intent(context, MusicPlayerServices.class);
                            intentMusic.setAction(MusicPlayerServices.PLAY_VIDEO);
                            intentMusic.putExtra("playlist", playlistId);
                            // Unlike the video routes, the music service also gets showPopUp set
                            // to true.
                            intentMusic.putExtra("showPopUp", true);
                            startService(intentMusic);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returning true marks the home press as handled even when an ad is shown and the
                // activity stays open.
                if (!adSakti.showInterstitial()) {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back likewise leaves the activity open whenever showInterstitial() reports that it
        // showed an ad.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
