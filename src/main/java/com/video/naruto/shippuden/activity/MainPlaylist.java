/*
 * Shows the playlists stored in MainPlayListDB and refreshes their item counts from the YouTube
 * Data API. When online, onCreate sets up the banner and interstitial, binds AdapterMainPlaylist
 * to the database, starts updateItemCounts, and wires the add button to a DialogPlaylist whose
 * save callback refreshes the adapter. updateItemCounts sends every stored id in one playlists
 * request and writes each returned itemCount back to the database. It then refreshes the adapter
 * so the rows pick up the new counts. Back and the toolbar up button finish the screen only when
 * showInterstitial returns false.
 */
package com.video.naruto.shippuden.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.video.naruto.R;
import com.video.naruto.shippuden.adapter.AdapterMainPlaylist;
import com.video.naruto.shippuden.database.MainPlayListDB;
import com.video.naruto.shippuden.dialog.DialogOffline;
import com.video.naruto.shippuden.dialog.DialogPlaylist;
import com.video.naruto.shippuden.network.NetInterceptor;
import com.video.naruto.shippuden.network.NetInterface;
import com.video.naruto.shippuden.network.NetUtils;
import com.video.naruto.shippuden.utils.JUtils;
import com.video.naruto.shippuden.utils.Loading;
import com.video.naruto.shippuden.utils.Preference;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MainPlaylist extends ActivityHeader {
    private Context context;

    private NetUtils netUtils;
    private JUtils jUtils;
    private Preference preference;
    private MainPlayListDB mainPlayListDB;
    /**
     * Created only when online; the dialog's save callback and the count update both call refresh
     * on it.
     */
    private AdapterMainPlaylist adapterMainPlaylist;

    private Loading loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_playlist);
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Shows the up arrow in the toolbar; onOptionsItemSelected handles it like back.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        netUtils = new NetUtils(this);
        preference = new Preference(this);
        mainPlayListDB = new MainPlayListDB(this);
        jUtils = new JUtils();

        LinearLayout adView = findViewById(R.id.adView);

        FloatingActionButton addPlaylist = findViewById(R.id.addPlaylist);

        ImageView progressBar = findViewById(R.id.progressBar);
        loading = new Loading(progressBar);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);


        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        // Offline: only the dialog is shown, so the adapter, the count update and the add button
        // are never set up.
        if (!netUtils.isOnline()) {
            dialogOffline.show();
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();


            adapterMainPlaylist = new AdapterMainPlaylist(this, adSakti, mainPlayListDB);
            recyclerView.setAdapter(adapterMainPlaylist);

            // Runs after the adapter is attached, because a successful reply calls refresh on it.
            updateItemCounts();

            addPlaylist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click builds a fresh dialog; its onSave callback refreshes the adapter,
                    // so the list changes only after a save.
                    DialogPlaylist dialogPlaylist = new DialogPlaylist(context, -1);
                    dialogPlaylist.setDialogListener(new DialogPlaylist.DialogListener() {
                        @Override
                        public void onSave() {
                            adapterMainPlaylist.refresh();
                        }
                    });
                    dialogPlaylist.show();
                }
            });

        }

    }

    private void updateItemCounts() {
        // The database returns all stored ids as one string. An empty string means nothing is
        // stored, so no request is sent and the loading indicator is never shown.
        final String playlistIds = mainPlayListDB.playlistIds();
        if (!playlistIds.isEmpty()) {
            loading.show();
            // Every stored id goes into one playlists request that asks only for contentDetails.
            String apiUrl = netUtils.googleapis() + "/youtube/v3/playlists?part=contentDetails&id=" + playlistIds + "&key=" + preference.ytKey();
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
                    loading.hide();
                    // error stays true unless items is a non-empty array, and refresh is then
                    // skipped, so an empty or failed reply leaves the rows as loaded from the
                    // database. A JSONException after a non-empty items array has been found still
                    // leaves error false, so the counts already written are shown.
                    boolean error = true;
                    String body = netUtils.getBody(response);
                    if (body != null) {
                        try {
                            JSONObject json = new JSONObject(body);
                            if (jUtils.has(json, "items")) {
                                JSONArray data = json.getJSONArray("items");
                                if (data.length() > 0) {
                                    error = false;
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject jPlayList = data.getJSONObject(i);
                                        if (jUtils.has(jPlayList, "id") && jUtils.has(jPlayList, "contentDetails")) {
                                            String playlistId = jPlayList.getString("id");
                                            JSONObject contentDetails = jPlayList.getJSONObject("contentDetails");
                                            // Entries lacking an id, contentDetails or itemCount
                                            // are skipped, and those playlists keep their stored
                                            // count.
                                            if (jUtils.has(contentDetails, "itemCount")) {
                                                int itemCount = contentDetails.getInt("itemCount");
                                                mainPlayListDB.updateCount(playlistId, itemCount);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!error) {
                        // Refresh runs after the loop, once per reply, so all updated counts
                        // appear together.
                        adapterMainPlaylist.refresh();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                    loading.hide();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow acts like back: it finishes with a slide to the right only when
                // showInterstitial returns false. It returns true either way, so the item always
                // counts as handled.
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
        // When showInterstitial returns true the screen stays open, and back must be pressed again
        // to leave.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

}
