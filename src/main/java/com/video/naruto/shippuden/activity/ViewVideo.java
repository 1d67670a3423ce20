/*
 * Shows one video's details and acts on them. onCreate reads the id, derives the thumbnail URL
 * and, when online, calls getVideo. getVideo stores the reply in the fields videoTitle,
 * channelTitle and videoDuration, records the history entry and then attaches listeners that read
 * those fields. Download and share both call formats, which fetches a format list and opens
 * AdapterMenuVideo in a dialog. Both requests share one Loading indicator: it is shown before each
 * call and hidden in both of its callbacks.
 */
package com.video.naruto.shippuden.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.video.naruto.R;
import com.video.naruto.shippuden.adapter.AdapterMenuVideo;
import com.video.naruto.shippuden.database.FavoriteDB;
import com.video.naruto.shippuden.database.HistoryDB;
import com.video.naruto.shippuden.database.MainPlayListDB;
import com.video.naruto.shippuden.database.PlaylistDB;
import com.video.naruto.shippuden.dialog.DialogOffline;
import com.video.naruto.shippuden.network.NetInterceptor;
import com.video.naruto.shippuden.network.NetInterface;
import com.video.naruto.shippuden.network.NetUtils;
import com.video.naruto.shippuden.services.MusicPlayerServices;
import com.video.naruto.shippuden.services.VideoPlayServices;
import com.video.naruto.shippuden.utils.ColorGen;
import com.video.naruto.shippuden.utils.JUtils;
import com.video.naruto.shippuden.utils.Loading;
import com.video.naruto.shippuden.utils.Preference;
import com.video.naruto.shippuden.utils.ShareUtils;
import com.video.naruto.shippuden.utils.SmartUtils;
import com.video.naruto.shippuden.utils.TextDraw;
import com.video.naruto.shippuden.utils.YtUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Details of the "videoId" extra. Play and YouTube work at once; favourite, add to playlist,
 * download, share and the channel link are set up when the details have loaded, since they need
 * the title, channel and duration.
 */
public class ViewVideo extends ActivityHeader {

    /**
     * Kept so that anonymous listeners and callbacks can build intents and toasts from the
     * activity.
     */
    private Context context;
    private NetUtils netUtils;
    private JUtils jUtils;
    private Preference preference;
    private SmartUtils smartUtils;
    private HistoryDB historyDB;
    private FavoriteDB favoriteDB;
    private MainPlayListDB mainPlayListDB;
    private PlaylistDB playlistDB;
    private ShareUtils shareUtils;
    private YtUtils ytUtils;
    private Loading loading;

    /**
     * These stay as the layout left them until getVideo succeeds.
     */
    private TextView title;
    private TextView channel;
    private TextView duration;
    private TextView description;
    /**
     * These four buttons get listeners only in getVideo's success path, so tapping them before
     * then does nothing.
     */
    private Button favorite;
    private Button addPlaylist;
    private Button download;
    private Button share;

    /**
     * Set once in onCreate from the intent. Every request, database call and intent on this screen
     * is keyed on it.
     */
    private String videoId;
    private String thumbUrl;
    /**
     * Filled from the API reply in getVideo and read later by the favourite, playlist and format
     * actions. They stay null until that reply arrives.
     */
    private String videoTitle;
    private String channelTitle;
    private String videoDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_video);
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        netUtils = new NetUtils(this);
        jUtils = new JUtils();
        preference = new Preference(this);
        smartUtils = new SmartUtils(this);
        historyDB = new HistoryDB(this);
        favoriteDB = new FavoriteDB(this);
        mainPlayListDB = new MainPlayListDB(this);
        playlistDB = new PlaylistDB(this);
        shareUtils = new ShareUtils(this);
        ytUtils = new YtUtils(this);

        LinearLayout adView = findViewById(R.id.adView);
        ImageView progressBar = findViewById(R.id.progressBar);
        loading = new Loading(progressBar);
        ImageView thumb = findViewById(R.id.thumb);
        title = findViewById(R.id.title);
        channel = findViewById(R.id.channel);
        duration = findViewById(R.id.duration);
        description = findViewById(R.id.description);
        Button play = findViewById(R.id.play);
        favorite = findViewById(R.id.favorite);
        addPlaylist = findViewById(R.id.addPlaylist);
        download = findViewById(R.id.download);
        share = findViewById(R.id.share);
        Button youtube = findViewById(R.id.youtube);

        videoId = getIntent().getStringExtra("videoId");
        thumbUrl = "https://i.ytimg.com/vi/" + videoId + "/mqdefault.jpg";

        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        // Offline, only the exit dialog is shown. No ads, thumbnail, listeners or details request
        // are set up, so every button stays inert.
        if (!netUtils.isOnline()) {
            dialogOffline.show();
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            // A 320 by 180 rounded block with no text, in a random material colour, stands in
            // while the thumbnail loads. 320 by 180 is the 16:9 size of the mqdefault image.
            TextDraw textDraw = TextDraw.builder().beginConfig().width(320).height(180).endConfig().buildRoundRect("", ColorGen.MATERIAL.getRandomColor(), 0);
            // Crops to fill the view and then rounds the corners by 16 pixels.
            // DiskCacheStrategy.ALL keeps both the source and the transformed image on disk.
            RequestOptions requestOptions = new RequestOptions()
                    .transforms(new CenterCrop(), new RoundedCorners(16))
                    .placeholder(textDraw)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(this).load(thumbUrl).apply(requestOptions).into(thumb);

            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Playback starts only when showInterstitial returns false. A stored player
                    // value other than 0, 1 or 2 matches no case, so the tap then does nothing.
                    if (!adSakti.showInterstitial()) {
                        // The same players as AdapterMainPageVideo's thumbnail: 0 the activity,
                        // 1 the video popup, 2 the audio service with its popup.
                        switch (preference.getVideoPlayer()) {
                            case 0:
                                Intent videoActivity = new Intent(context, YoutubePlay.class);
                                videoActivity.putExtra("videoId", videoId);
                                startActivity(videoActivity);
                                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                break;
                            case 1:
                                Intent videoPopup = new Intent(context, VideoPlayServices.class);
                                videoPopup.setAction(VideoPlayServices.PLAY_VIDEO);
                                videoPopup.putExtra("videoId", videoId);
                                startService(videoPopup);
                                break;
                            case 2:
                                Intent audioPopup = new Intent(context, MusicPlayerServices.class);
                                audioPopup.setAction(MusicPlayerServices.PLAY_VIDEO);
                                audioPopup.putExtra("videoId", videoId);
                                // Only the audio route sets this flag; the video service gets just
                                // the id.
                                audioPopup.putExtra("showPopUp", true);
                                startService(audioPopup);
                                break;
                        }
                    }
                }
            });

            youtube.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!adSakti.showInterstitial()) {
                        ytUtils.openYoutube(videoId);
                    }
                }
            });

            // Called last, after play and YouTube are wired, so those two still work if the
            // details request fails.
            getVideo();
        }
    }

    /**
     * Loads the video's details, shows them, adds the video to the history and sets up the
     * actions that need them.
     */
    private void getVideo() {
        loading.show();
        // The videos endpoint with part=snippet,contentDetails returns the title, channel and
        // description under snippet and the duration under contentDetails.
        String apiUrl = netUtils.googleapis() + "/youtube/v3/videos?part=snippet,contentDetails&id=" + videoId + "&key=" + preference.ytKey();
        TreeMap<String, String> params = netUtils.params();
        // The header map, with the User-Agent added, is handed to NetInterceptor on this call's
        // own client.
        params.put("User-Agent", netUtils.ua());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        // With redirects off, a redirect reply reaches onResponse as it is, not the page it points
        // to.
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.googleapis(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.googleapis(apiUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                // Stays true unless the first item parses through to its duration. A null body, an
                // empty items array or a JSONException each end in the failure toast below.
                boolean error = true;
                String body = netUtils.getBody(response);
                if (body != null) {
                    try {
                        JSONObject json = new JSONObject(body);
                        // Only the first item is read, because the query names a single id.
                        if (jUtils.has(json, "items") && json.getJSONArray("items").length() > 0) {
                            JSONObject video = json.getJSONArray("items").getJSONObject(0);
                            JSONObject snippet = video.getJSONObject("snippet");
                            // getString throws when the title is absent, which fails the whole
                            // load. The optString fields just fall back to empty strings.
                            videoTitle = snippet.getString("title");
                            channelTitle = snippet.optString("channelTitle");
                            // Declared final so that the channel listener below can capture it.
                            final String channelId = snippet.optString("channelId");
                            // Kept raw for the databases, and only the label goes through
                            // smartUtils.duration. The API gives this value in ISO 8601 form, such
                            // as PT4M13S. A missing contentDetails object throws and fails the
                            // load.
                            videoDuration = video.getJSONObject("contentDetails").optString("duration");
                            error = false;

                            title.setText(videoTitle);
                            channel.setText(channelTitle);
                            duration.setText(smartUtils.duration(videoDuration));
                            description.setText(snippet.optString("description"));
                            // Runs on each successful load, before any play tap, so history
                            // records videos that were opened.
                            historyDB.add(videoId, videoTitle, channelTitle, videoDuration);

                            channel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (!adSakti.showInterstitial()) {
                                        Intent intent = new Intent(context, ViewChannel.class);
                                        intent.putExtra("channelId", channelId);
                                        intent.putExtra("channelTitle", channelTitle);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                    }
                                }
                            });

                            // Sets the label before the first tap. After each toggle the label is
                            // recomputed from the database rather than tracked in a field.
                            showFavorite();
                            favorite.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Toggles on the stored state, so a second tap undoes the
                                    // first.
                                    if (favoriteDB.exists(videoId)) {
                                        favoriteDB.remove(videoId);
                                    } else {
                                        favoriteDB.add(videoId, videoTitle, channelTitle, videoDuration);
                                    }
                                    showFavorite();
                                }
                            });

                            addPlaylist.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Read again on each tap, so playlists created since the
                                    // screen opened are offered.
                                    final ArrayList<HashMap<String, String>> local = mainPlayListDB.local();
                                    if (local.isEmpty()) {
                                        Toast.makeText(context, R.string.view_video_no_playlist, Toast.LENGTH_LONG).show();
                                    } else {
                                        // titles[i] matches local.get(i), so the dialog's which
                                        // index selects the same playlist map.
                                        String[] titles = new String[local.size()];
                                        for (int i = 0; i < titles.length; i++) {
                                            titles[i] = local.get(i).get("title");
                                        }
                                        new AlertDialog.Builder(context)
                                                .setTitle(R.string.view_video_add_playlist)
                                                .setItems(titles, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        HashMap<String, String> playlist = local.get(which);
                                                        // The playlist id is held as text in the map and
                                                        // parsed to the int that PlaylistDB takes. The video
                                                        // is stored with the thumbnail URL built in
                                                        // onCreate.
                                                        playlistDB.add(Integer.parseInt(playlist.get("id")), videoId, videoTitle, thumbUrl, videoDuration);
                                                        Toast.makeText(context, getString(R.string.view_video_added, playlist.get("title")), Toast.LENGTH_SHORT).show();
                                                    }
                                                })
                                                .show();
                                    }
                                }
                            });

                            download.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (!adSakti.showInterstitial()) {
                                        // 0 is formats' download type; share below passes 1.
                                        formats(0);
                                    }
                                }
                            });

                            share.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (!adSakti.showInterstitial()) {
                                        formats(1);
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (error) {
                    Toast.makeText(context, R.string.view_video_failed, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                loading.hide();
                Toast.makeText(context, R.string.view_video_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showFavorite() {
        favorite.setText(favoriteDB.exists(videoId) ? R.string.view_video_unfavorite : R.string.view_video_favorite);
    }

    /**
     * Lists the video's formats in a dialog through AdapterMenuVideo: type 0 downloads the chosen
     * one, type 1 shares it (downloading it first when needed).
     */
    private void formats(final int type) {
        loading.show();
        String apiUrl = netUtils.cdnfreemusic() + "/video/formats?id=" + videoId;
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.cdnfreemusic(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.cdnfreemusic(apiUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                loading.hide();
                // Starts empty, so a null body, bad JSON or a reply without data all fall through
                // to the no-formats toast.
                JSONArray data = new JSONArray();
                String body = netUtils.getBody(response);
                if (body != null) {
                    try {
                        JSONObject json = new JSONObject(body);
                        if (jUtils.has(json, "data")) {
                            data = json.getJSONArray("data");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (data.length() > 0) {
                    AppCompatDialog dialog = new AppCompatDialog(context, R.style.Theme_AppCompat_Light_Dialog);
                    // The title follows type. The dialog is passed to AdapterMenuVideo along with
                    // videoTitle and the other fields filled by getVideo. formats can only be
                    // reached after those fields are set.
                    dialog.setTitle(type == 0 ? R.string.view_video_download : R.string.view_video_share);
                    dialog.setContentView(R.layout.dialog_menu_video);
                    RecyclerView recyclerView = dialog.findViewById(R.id.recyclerView);
                    recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                    recyclerView.setAdapter(new AdapterMenuVideo(context, adSakti, shareUtils, ytUtils, dialog, videoId, thumbUrl, videoTitle, data, type));
                    dialog.show();
                } else {
                    Toast.makeText(context, R.string.view_video_no_formats, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                loading.hide();
                Toast.makeText(context, R.string.view_video_no_formats, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returns true either way, so home never reaches the superclass while an
                // interstitial is shown.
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
        // Back closes the screen only when showInterstitial returns false.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
