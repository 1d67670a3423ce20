/*
 * Builds the home screen. When the device is offline it only shows the offline dialog. Otherwise
 * it fills the navigation drawer from resource arrays and loads a list into the recycler view from
 * the YouTube Data API. preference.features() chooses the drawer menu and its click mapping, and
 * preference.isGhost() chooses the list: either a fixed set of videos from the main_video array,
 * or the playlists of one channel paged by scrolling. The channel path chains two requests,
 * getTopic then getPlaylistInfo. Both share the nextPageToken, loadmore and onLoading fields with
 * the scroll listener, so a further page is requested only near the end of the list and while no
 * request is pending.
 */
package com.video.naruto.shippuden.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.ArrayMap;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.video.naruto.R;
import com.video.naruto.shippuden.adapter.AdapterMainPageVideo;
import com.video.naruto.shippuden.adapter.AdapterSearchPlaylist;
import com.video.naruto.shippuden.database.DownloadDB;
import com.video.naruto.shippuden.dialog.DialogOffline;
import com.video.naruto.shippuden.network.NetInterceptor;
import com.video.naruto.shippuden.network.NetInterface;
import com.video.naruto.shippuden.network.NetUtils;
import com.video.naruto.shippuden.utils.JUtils;
import com.video.naruto.shippuden.utils.Loading;
import com.video.naruto.shippuden.utils.Preference;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MainPage extends ActivityHeader {

    private Context context;
    private DownloadDB downloadDB;
    private DrawerLayout drawerLayout;
    private NetUtils netUtils;
    private LinearLayoutManager linearLayoutManager;
    private Loading loading;
    private Preference preference;
    private Resources resources;

    private JUtils jUtils;
    private RecyclerView recyclerView;

    /**
     * True only after a search reply that carried a nextPageToken; the scroll listener needs it to
     * be true before it asks for another page.
     */
    private boolean loadmore = false;
    /**
     * Set while a search or playlist-details request is pending so that the scroll listener does
     * not start an overlapping getTopic. The response handlers of both requests clear it.
     */
    private boolean onLoading = false;
    /**
     * Created only on the channel-playlist path. getPlaylistInfo appends rows to it, so it must be
     * set before that reply is handled; onCreate assigns it right after starting getTopic.
     */
    private AdapterSearchPlaylist adapterSearchPlaylist;
    /**
     * Page token from the last search reply. Null makes the next getTopic fetch the first page;
     * getTopic reads it into the URL and then clears it, so each token is sent once.
     */
    private String nextPageToken = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_page);
        context = this;
        resources = getResources();

        netUtils = new NetUtils(this);
        preference = new Preference(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        LinearLayout adview = findViewById(R.id.adview);

        drawerLayout = findViewById(R.id.drawerLayout);
        NavigationView navigationView = findViewById(R.id.navigationView);

        ImageView progressBar = findViewById(R.id.progressBar);
        loading = new Loading(progressBar);

        recyclerView = findViewById(R.id.recyclerView);
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Read once and captured by the drawer listener, so the menu built below and the item-id
        // switch in the listener use the same layout.
        final boolean hasFeature = preference.features();

        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        jUtils = new JUtils();
        downloadDB = new DownloadDB(this);

        // Offline: only the dialog is shown and nothing else is set up, so the drawer stays empty
        // and no list is loaded.
        if (!netUtils.isOnline()) {
            dialogOffline.show();
        } else {
            adSakti.smartBanner(adview);
            adSakti.getInterstitial();

            Menu menu = navigationView.getMenu();
            String[] menu_title_features = resources.getStringArray(R.array.menu_title_features);
            // The features icon array is always obtained. When the plain menu is chosen it is
            // recycled straight away, and the chosen TypedArray is recycled after the loop, so
            // each obtained array is released once.
            TypedArray menu_icon_features = resources.obtainTypedArray(R.array.menu_icon_features);

            String[] menu_title;
            TypedArray menu_icon;
            if (hasFeature) {
                menu_title = menu_title_features;
                menu_icon = menu_icon_features;
            } else {
                menu_title = resources.getStringArray(R.array.menu_title);
                menu_icon = resources.obtainTypedArray(R.array.menu_icon);
                menu_icon_features.recycle();
            }

            // Each item's id and order equal its index in the title array, and the selection
            // switch matches on that id. The title and icon arrays must keep the same order; if an
            // icon entry has no resource at index i, getResourceId gives -1.
            for (int i = 0; i < menu_title.length; i++) {
                menu.add(Menu.NONE, i, i, menu_title[i]).setIcon(menu_icon.getResourceId(i, -1));
            }
            menu_icon.recycle();

            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }
            };

            // Sets the toolbar's navigation icon to match the drawer's current open or closed
            // state.
            drawerToggle.syncState();

            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                    Intent intent = null;
                    // Ids run from 0 to 8 with features and from 0 to 4 without, and the cases
                    // must stay in step with the order of the matching title arrays. For example,
                    // id 2 opens AddUrl with features, but History without them.
                    if (hasFeature) {
                        switch (menuItem.getItemId()) {
                            case 0:
                                intent = new Intent(context, Download.class);
                                break;
                            case 1:
                                intent = new Intent(context, MainPlaylist.class);
                                break;
                            case 2:
                                intent = new Intent(context, AddUrl.class);
                                break;
                            case 3:
                                intent = new Intent(context, Favorite.class);
                                break;
                            case 4:
                                intent = new Intent(context, History.class);
                                break;
                            case 5:
                                intent = new Intent(context, Setting.class);
                                break;
                            case 6:
                                intent = new Intent(context, Promote.class);
                                break;
                            // Goes to the device home screen without finishing this activity; no
                            // intent is set, so the interstitial check below is skipped.
                            case 7:
                                drawerLayout.closeDrawers();
                                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                                homeIntent.addCategory(Intent.CATEGORY_HOME);
                                startActivity(homeIntent);
                                break;
                            // Exit item: if showInterstitial returns false, the download list is
                            // stopped and exit is called; otherwise nothing more happens for this
                            // tap.
                            case 8:
                                if (!adSakti.showInterstitial()) {
                                    downloadDB.stopList();
                                    exit();
                                }
                                break;
                        }
                    } else {
                        switch (menuItem.getItemId()) {
                            case 0:
                                intent = new Intent(context, MainPlaylist.class);
                                break;
                            case 1:
                                intent = new Intent(context, Favorite.class);
                                break;
                            case 2:
                                intent = new Intent(context, History.class);
                                break;
                            case 3:
                                drawerLayout.closeDrawers();
                                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                                homeIntent.addCategory(Intent.CATEGORY_HOME);
                                startActivity(homeIntent);
                                break;
                            case 4:
                                if (!adSakti.showInterstitial()) {
                                    downloadDB.stopList();
                                    exit();
                                }
                                break;
                        }
                    }

                    // A chosen screen starts only when showInterstitial returns false, and it
                    // slides in from the right. The drawer is closed for every item, and true
                    // marks the selection as handled.
                    if (intent != null) {
                        if (!adSakti.showInterstitial()) {
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    }
                    drawerLayout.closeDrawers();
                    return true;
                }
            });

            // Ghost mode shows the fixed video list with no paging, so neither the playlist
            // adapter nor the scroll listener is set up.
            if (preference.isGhost()) {
                mainVideo();
            } else {
                getTopic();
                adapterSearchPlaylist = new AdapterSearchPlaylist(this, adSakti);
                recyclerView.setAdapter(adapterSearchPlaylist);

                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        // The check runs only when scrolling stops. With 10 rows, the first
                        // visible row at position 6 and 3 rows on screen, 6 + 3 + 1 = 10 >= 10, so
                        // getTopic runs if a page is left and nothing is loading.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            int visibleItemCount = linearLayoutManager.getChildCount();
                            int totalItemCount = linearLayoutManager.getItemCount();
                            int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
                            if (pastVisibleItems + visibleItemCount + 1 >= totalItemCount) {
                                if (loadmore && !onLoading) getTopic();
                            }
                        }
                    }
                });

            }
        }
    }

    private void mainVideo() {

        // Joins the main_video array into one comma-separated id list, so every video is fetched
        // in a single videos request with snippet and contentDetails.
        String[] arrVideo = resources.getStringArray(R.array.main_video);
        String ids = StringUtils.join(arrVideo, ",");

        loading.show();

        String apiUrl = netUtils.googleapis() + "/youtube/v3/videos?part=snippet,contentDetails&id=" + ids + "&key=" + preference.ytKey();

        // Each request builds its own client. The map from netUtils.params(), with a User-Agent
        // added, is handed to a NetInterceptor, and redirects are turned off, so a redirect reply
        // reaches getBody without being followed.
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
                try {
                    String body = netUtils.getBody(response);
                    if (body != null) {
                        JSONObject json = new JSONObject(body);
                        // A null body or a reply without items leaves the list empty; a JSON parse
                        // error is only logged.
                        if (jUtils.has(json, "items")) {
                            JSONArray data = json.getJSONArray("items");
                            // The whole items array goes to a new adapter that replaces any
                            // previous one in a single step.
                            AdapterMainPageVideo adapterMainPageVideo = new AdapterMainPageVideo(context, data, adSakti);
                            recyclerView.setAdapter(adapterMainPageVideo);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                loading.hide();
            }
        });

    }

    private void getTopic() {
        loading.show();
        onLoading = true;

        // Asks the search endpoint for up to 50 playlists of the channel in R.string.canel. Any
        // saved page token is appended to the URL and then cleared.
        String apiUrl = netUtils.googleapis() + "/youtube/v3/search?part=snippet&maxResults=50&type=playlist&key=" + preference.ytKey() + "&channelId=" + resources.getString(R.string.canel);
        if (nextPageToken != null) apiUrl = apiUrl + "&pageToken=" + nextPageToken;
        nextPageToken = null;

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
                onLoading = false;
                // The response sets loadmore back to false. A reply with a nextPageToken keeps
                // that token and sets it true again, so the scroll listener fetches that page.
                loadmore = false;

                try {
                    String body = netUtils.getBody(response);
                    if (body != null) {
                        JSONObject json = new JSONObject(body);
                        if (jUtils.has(json, "nextPageToken")) {
                            nextPageToken = json.getString("nextPageToken");
                            loadmore = true;
                        }
                        if (jUtils.has(json, "items")) {
                            JSONArray data = json.getJSONArray("items");
                            if (data.length() > 0) {
                                // Builds a comma-separated id list and a map from playlist id to
                                // its search snippet, skipping items without an id.playlistId or a
                                // snippet. For example, the ids A and B give "A,B", because the
                                // separator is empty before the first id.
                                StringBuilder playlistIds = new StringBuilder();
                                String separator = "";
                                ArrayMap<String, JSONObject> contentMap = new ArrayMap<>();
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject jItem = data.getJSONObject(i);
                                    if (jUtils.has(jItem, "id") && jUtils.has(jItem, "snippet")) {
                                        JSONObject jId = jItem.getJSONObject("id");
                                        if (jUtils.has(jId, "playlistId")) {
                                            String playlistId = jId.getString("playlistId");
                                            JSONObject snippet = jItem.getJSONObject("snippet");
                                            playlistIds.append(separator);
                                            separator = ",";
                                            playlistIds.append(playlistId);
                                            contentMap.put(playlistId, snippet);
                                        }
                                    }
                                }
                                String listPlayList = playlistIds.toString();
                                // The search reply carries only snippets, so getPlaylistInfo
                                // fetches contentDetails for the collected ids and joins the two
                                // by id.
                                getPlaylistInfo(contentMap, listPlayList);
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                loading.hide();
            }
        });

    }

    private void getPlaylistInfo(final ArrayMap<String, JSONObject> snippetMap, final String listPlayList) {
        // Keeps onLoading set so that no further page is fetched until this second reply has been
        // handled.
        onLoading = true;
        loading.show();

        String apiUrl = netUtils.googleapis() + "/youtube/v3/playlists?part=contentDetails&id=" + listPlayList + "&key=" + preference.ytKey();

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
                onLoading = false;
                String body = netUtils.getBody(response);
                if (body != null) {
                    try {
                        JSONObject json = new JSONObject(body);
                        if (jUtils.has(json, "items")) {
                            JSONArray data = json.getJSONArray("items");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject jPlayList = data.getJSONObject(i);
                                if (jUtils.has(jPlayList, "id") && jUtils.has(jPlayList, "contentDetails")) {
                                    // Each returned playlist gets the snippet saved under its id.
                                    // If the id is not in the map, the snippet is null and
                                    // org.json's put removes the key rather than storing it.
                                    String playlistId = jPlayList.getString("id");
                                    JSONObject snippet = snippetMap.get(playlistId);
                                    jPlayList.put("snippet", snippet);
                                    // Rows are appended in the order of this reply, after the rows
                                    // from earlier pages.
                                    adapterSearchPlaylist.add(jPlayList, playlistId);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                loading.hide();
                onLoading = false;
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back never leaves this screen: it closes the drawer when it is open and opens it
        // otherwise. Leaving goes through the drawer's home or exit items.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

}
