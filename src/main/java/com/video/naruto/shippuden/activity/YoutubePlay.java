package com.video.naruto.shippuden.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.video.naruto.R;
import com.video.naruto.shippuden.database.PlaylistDB;
import com.video.naruto.shippuden.dialog.DialogOffline;
import com.video.naruto.shippuden.network.NetUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

/**
 * Plays a video or a playlist with the YouTube embed player in a WebView. embedUrl builds the page
 * that this screen and both player services load.
 */
public class YoutubePlay extends ActivityHeader {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_play);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        NetUtils netUtils = new NetUtils(this);
        webView = findViewById(R.id.webView);

        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        if (!netUtils.isOnline()) {
            dialogOffline.show();
        } else {
            adSakti.getInterstitial();
            load(webView, getIntent());
        }
    }

    /**
     * The embed page for the intent's "playlistId" (a YouTube playlist), "playlist" (a local
     * playlist id: its first video, then the rest in stored order) or "videoId".
     */
    public static String embedUrl(Context context, Intent intent) {
        String embed = "https://www.youtube.com/embed/";
        if (intent.hasExtra("playlistId")) {
            return embed + "videoseries?autoplay=1&list=" + intent.getStringExtra("playlistId");
        }
        if (intent.hasExtra("playlist")) {
            ArrayList<String> ids = new PlaylistDB(context).videoIds(intent.getIntExtra("playlist", 0));
            return embed + ids.get(0) + "?autoplay=1&playlist=" + StringUtils.join(ids.subList(1, ids.size()), ",");
        }
        return embed + intent.getStringExtra("videoId") + "?autoplay=1";
    }

    /**
     * Loads embedUrl into webView. Autoplay needs playback without a user gesture, and the embed
     * player refuses WebView clients that send no Referer naming the app.
     */
    public static void load(WebView webView, Intent intent) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        webView.setWebChromeClient(new WebChromeClient());
        Context context = webView.getContext();
        webView.loadUrl(embedUrl(context, intent), Collections.singletonMap("Referer", "https://" + context.getPackageName()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!adSakti.showInterstitial()) {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the playback, which would otherwise go on until the WebView is collected.
        webView.destroy();
        super.onDestroy();
    }
}
