/*
 * Reuses YoutubePlay's screen and playback, which super.onCreate starts from the playlistId extra,
 * and adds a save button for that playlist. A tap first checks MainPlayListDB by id. savePlaylist
 * then asks the Data API for the item count and medium thumbnail, and it writes the row from the
 * reply callback. Because the request is asynchronous, the callback checks the database again
 * before inserting.
 */
package com.video.naruto.shippuden.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.Toast;

import com.video.naruto.R;
import com.video.naruto.shippuden.database.MainPlayListDB;
import com.video.naruto.shippuden.network.NetInterceptor;
import com.video.naruto.shippuden.network.NetInterface;
import com.video.naruto.shippuden.network.NetUtils;
import com.video.naruto.shippuden.utils.JUtils;
import com.video.naruto.shippuden.utils.Preference;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Plays the YouTube playlist of the "playlistId" extra, titled with "playlistName". The save
 * button stores it once in MainPlayListDB as a type "1" row.
 */
public class YoutubePlayList extends YoutubePlay {

    /**
     * Set in onCreate and read later by savePlaylist and its callback.
     */
    private NetUtils netUtils;
    private JUtils jUtils;
    private Preference preference;
    private MainPlayListDB mainPlayListDB;
    private String playlistId;
    private String playlistName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The parent sets the layout and, when online, loads the playlist's embed page; the save
        // button and title are set up after that.
        super.onCreate(savedInstanceState);
        netUtils = new NetUtils(this);
        jUtils = new JUtils();
        preference = new Preference(this);
        mainPlayListDB = new MainPlayListDB(this);

        Intent intent = getIntent();
        playlistId = intent.getStringExtra("playlistId");
        playlistName = intent.getStringExtra("playlistName");
        // Replaces the activity title after the parent's toolbar setup. A missing extra gives a
        // null title.
        setTitle(playlistName);

        FloatingActionButton save = findViewById(R.id.save);
        // The layout is YoutubePlay's, and this screen makes its save button visible.
        save.setVisibility(View.VISIBLE);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Matched by playlist id, so an already saved playlist gets a toast and no
                // request.
                if (mainPlayListDB.exists(playlistId)) {
                    Toast.makeText(YoutubePlayList.this, R.string.youtube_playlist_exists, Toast.LENGTH_SHORT).show();
                } else {
                    savePlaylist();
                }
            }
        });
    }

    /**
     * Asks the API for the item count and thumbnail, then stores the playlist with what the reply
     * gives (count 0 and no thumbnail otherwise).
     */
    private void savePlaylist() {
        // The playlists endpoint returns contentDetails.itemCount and snippet.thumbnails, and both
        // are read below.
        String apiUrl = netUtils.googleapis() + "/youtube/v3/playlists?part=contentDetails,snippet&id=" + playlistId + "&key=" + preference.ytKey();
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.googleapis(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.googleapis(apiUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // These defaults are stored when the reply lacks the values. optInt gives 0 for a
                // missing itemCount, and optString gives an empty string for a missing url.
                int count = 0;
                String thumb = "";
                String body = netUtils.getBody(response);
                if (body != null) {
                    try {
                        JSONObject json = new JSONObject(body);
                        // A JSONException thrown after count is read keeps that count and still
                        // saves. A reply without items saves count 0 and no thumbnail.
                        if (jUtils.has(json, "items") && json.getJSONArray("items").length() > 0) {
                            JSONObject playlist = json.getJSONArray("items").getJSONObject(0);
                            if (jUtils.has(playlist, "contentDetails")) {
                                count = playlist.getJSONObject("contentDetails").optInt("itemCount");
                            }
                            if (jUtils.has(playlist, "snippet")) {
                                JSONObject thumbnails = playlist.getJSONObject("snippet").optJSONObject("thumbnails");
                                if (thumbnails != null && jUtils.has(thumbnails, "medium")) {
                                    thumb = thumbnails.getJSONObject("medium").optString("url");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Checked again: a second tap may have saved it while this request ran.
                if (!mainPlayListDB.exists(playlistId)) {
                    mainPlayListDB.add("1", playlistId, count, playlistName, thumb);
                }
                // Shown whether or not this callback inserted the row, so a tap that lost to an
                // earlier one still reports the playlist as saved.
                Toast.makeText(YoutubePlayList.this, R.string.youtube_playlist_saved, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // Nothing is stored on a network failure, so a later tap starts a new request.
                Toast.makeText(YoutubePlayList.this, R.string.youtube_playlist_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
