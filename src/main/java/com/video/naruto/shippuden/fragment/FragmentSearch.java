/*
 * Pages through YouTube Data API search results and shows them in a RecyclerView. Each page takes
 * two requests: search returns ids, then a videos or playlists request returns their details,
 * which go to the adapter. get() wraps every request, showing the spinner and setting onLoading
 * while it runs. The scroll listener needs loadmore set and onLoading clear before it asks for
 * another page. All state lives in fields, so when the pager rebuilds the view it reattaches the
 * existing adapter instead of searching again.
 */
package com.video.naruto.shippuden.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.video.naruto.R;
import com.video.naruto.shippuden.activity.ActivityHeader;
import com.video.naruto.shippuden.adapter.AdapterMainPageVideo;
import com.video.naruto.shippuden.adapter.AdapterSearchPlaylist;
import com.video.naruto.shippuden.ads.AdSakti;
import com.video.naruto.shippuden.network.NetInterceptor;
import com.video.naruto.shippuden.network.NetInterface;
import com.video.naruto.shippuden.network.NetUtils;
import com.video.naruto.shippuden.utils.JUtils;
import com.video.naruto.shippuden.utils.Loading;
import com.video.naruto.shippuden.utils.Preference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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

/**
 * YouTube search results of one type ("video" or "playlist") for the "channelId" or "query"
 * argument, 50 a page; the next page loads when the list is scrolled to its end.
 */
public class FragmentSearch extends Fragment {

    /**
     * Set by setAdSakti before the view is created, or read from ActivityHeader in onCreateView.
     */
    private AdSakti adSakti;
    private NetUtils netUtils;
    private Preference preference;
    private JUtils jUtils;
    private Loading loading;

    /**
     * Comes from the "type" argument; any value other than "video", including none, selects a
     * playlist search.
     */
    private boolean isVideo;
    /**
     * "&channelId=.." or "&q=.." for the search URL.
     */
    private String filter;
    /**
     * loadmore is true when the last search reply carried a nextPageToken; onLoading is true while
     * a get request is in flight.
     */
    private boolean loadmore = false;
    private boolean onLoading = false;
    /**
     * Null for the first page, so no pageToken parameter is sent.
     */
    private String nextPageToken = null;

    /**
     * The JSONArray the video adapter shows; video pages are appended to it.
     */
    private JSONArray videos;
    /**
     * Set only in playlist searches; adapter holds whichever of the two adapters is in use.
     */
    private AdapterSearchPlaylist adapterSearchPlaylist;
    private RecyclerView.Adapter adapter;

    /**
     * Gets replies that contain an "items" array; a JSONException thrown here is caught and logged
     * in get.
     */
    private interface OnItems {
        void onItems(JSONObject json, JSONArray items) throws JSONException;
    }

    public void setAdSakti(AdSakti adSakti) {
        this.adSakti = adSakti;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        loading = new Loading((ImageView) view.findViewById(R.id.progressBar));
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The state is built once per instance; a view rebuilt by the pager keeps the results.
        if (adapter == null) {
            Activity activity = getActivity();
            // A fragment the system recreated never had setAdSakti called.
            if (adSakti == null) adSakti = ((ActivityHeader) activity).adSakti;
            netUtils = new NetUtils(activity);
            preference = new Preference(activity);
            jUtils = new JUtils();

            Bundle args = getArguments();
            isVideo = "video".equals(args.getString("type"));
            String channelId = args.getString("channelId");
            // channelId takes precedence when both arguments are given; Uri.encode escapes the
            // query, so "naruto ep 1" becomes "naruto%20ep%201".
            filter = channelId != null ? "&channelId=" + channelId : "&q=" + Uri.encode(args.getString("query"));

            if (isVideo) {
                videos = new JSONArray();
                // The adapter is given this same JSONArray, so rows appended later appear after
                // notifyDataSetChanged.
                adapter = new AdapterMainPageVideo(activity, videos, adSakti);
            } else {
                adapterSearchPlaylist = new AdapterSearchPlaylist(activity, adSakti);
                adapter = adapterSearchPlaylist;
            }
            search();
        }
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int visibleItemCount = linearLayoutManager.getChildCount();
                    int totalItemCount = linearLayoutManager.getItemCount();
                    int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
                    // Fires one row before the very end: with 50 rows, the first visible at 42 and
                    // 7 visible, 42 + 7 + 1 = 50 >= 50, so the next page loads.
                    if (pastVisibleItems + visibleItemCount + 1 >= totalItemCount) {
                        // onLoading prevents a second request while one is pending, and loadmore
                        // stops requests after the last page.
                        if (loadmore && !onLoading) search();
                    }
                }
            }
        });
        return view;
    }

    /**
     * One search page; its ids then get their details (videos or playlists) before rows are added.
     * A failed page leaves loadmore and nextPageToken as they were, so the next scroll to the end
     * asks for it again.
     */
    private void search() {
        // maxResults=50 is the page size, and type limits results to videos or playlists.
        String apiUrl = netUtils.googleapis() + "/youtube/v3/search?part=snippet&maxResults=50&type=" + (isVideo ? "video" : "playlist") + "&key=" + preference.ytKey() + filter;
        if (nextPageToken != null) apiUrl = apiUrl + "&pageToken=" + nextPageToken;

        get(apiUrl, new OnItems() {
            @Override
            public void onItems(JSONObject json, JSONArray items) throws JSONException {
                // The token is updated as soon as the search reply arrives, before the detail
                // request is sent.
                loadmore = jUtils.has(json, "nextPageToken");
                nextPageToken = loadmore ? json.getString("nextPageToken") : null;

                ArrayList<String> videoIds = new ArrayList<>();
                // Keyed by playlist id in search order, so the snippet can be reattached to the
                // playlists reply.
                final LinkedHashMap<String, JSONObject> snippetMap = new LinkedHashMap<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject jItem = items.getJSONObject(i);
                    // Items without an id are skipped, as are items of the other kind.
                    if (!jUtils.has(jItem, "id")) continue;
                    JSONObject jId = jItem.getJSONObject("id");
                    if (isVideo && jUtils.has(jId, "videoId")) {
                        videoIds.add(jId.getString("videoId"));
                    } else if (!isVideo && jUtils.has(jId, "playlistId") && jUtils.has(jItem, "snippet")) {
                        snippetMap.put(jId.getString("playlistId"), jItem.getJSONObject("snippet"));
                    }
                }

                // Only one branch can have data: a video search fills videoIds and a playlist
                // search fills snippetMap. A page that yields neither adds no rows, but loadmore
                // still allows the next page.
                if (!videoIds.isEmpty()) {
                    get(netUtils.googleapis() + "/youtube/v3/videos?part=snippet,contentDetails&id=" + StringUtils.join(videoIds, ",") + "&key=" + preference.ytKey(), new OnItems() {
                        @Override
                        public void onItems(JSONObject json, JSONArray items) throws JSONException {
                            for (int i = 0; i < items.length(); i++) {
                                videos.put(items.getJSONObject(i));
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else if (!snippetMap.isEmpty()) {
                    get(netUtils.googleapis() + "/youtube/v3/playlists?part=contentDetails&id=" + StringUtils.join(snippetMap.keySet(), ",") + "&key=" + preference.ytKey(), new OnItems() {
                        @Override
                        public void onItems(JSONObject json, JSONArray items) throws JSONException {
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject jPlayList = items.getJSONObject(i);
                                if (jUtils.has(jPlayList, "id") && jUtils.has(jPlayList, "contentDetails")) {
                                    String playlistId = jPlayList.getString("id");
                                    jPlayList.put("snippet", snippetMap.get(playlistId));
                                    adapterSearchPlaylist.add(jPlayList, playlistId);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * GETs a googleapis URL with the spinner shown and onLoading set; onItems gets replies that
     * carry "items".
     */
    private void get(String apiUrl, final OnItems onItems) {
        // Set before the call is queued, so the scroll listener sees a request in flight right
        // away.
        onLoading = true;
        loading.show();

        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        OkHttpClient.Builder httpClient = netUtils.builder();
        // Adds the headers collected in params, here only User-Agent, to the request.
        httpClient.addInterceptor(new NetInterceptor(params));
        // Redirects are not followed, so a 3xx reply is not successful and getBody returns null.
        httpClient.followRedirects(false);

        // Retrofit needs a base URL, but the full apiUrl passed through @Url is the address
        // actually requested.
        Retrofit retrofit = netUtils.retrofit(netUtils.googleapis(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.googleapis(apiUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // Retrofit runs these callbacks on the Android main thread, so the spinner and
                // adapters can be changed here.
                loading.hide();
                onLoading = false;
                String body = netUtils.getBody(response);
                // A non-2xx reply gives null and adds nothing; the flags are already reset, so the
                // next scroll can retry.
                if (body != null) {
                    try {
                        JSONObject json = new JSONObject(body);
                        // A reply without "items", such as an error object, is ignored.
                        if (jUtils.has(json, "items")) {
                            onItems.onItems(json, json.getJSONArray("items"));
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
}
