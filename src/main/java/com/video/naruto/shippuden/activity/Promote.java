/*
 * Fetches a list of promoted entries from the config URL and shows it in a vertical RecyclerView.
 * onCreate builds the toolbar, list, loading indicator and network helper, then either shows the
 * offline dialog or loads ads and calls getPromote(). getPromote() sends the request
 * asynchronously; on a response it parses the body as a JSON array and installs AdapterPromote.
 * The fields exist so the callback can still reach the loading view, helper and list after
 * onCreate returns. Back and home finish the activity only when no interstitial is shown.
 */
package com.video.naruto.shippuden.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.video.naruto.R;
import com.video.naruto.shippuden.adapter.AdapterPromote;
import com.video.naruto.shippuden.dialog.DialogOffline;
import com.video.naruto.shippuden.network.NetInterceptor;
import com.video.naruto.shippuden.network.NetInterface;
import com.video.naruto.shippuden.network.NetUtils;
import com.video.naruto.shippuden.utils.Loading;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class Promote extends ActivityHeader {
    private Context context;
    /**
     * Shared between onCreate and the request callback, which hides it on both success and
     * failure.
     */
    private Loading loading;
    private NetUtils netUtils;
    /**
     * Kept as a field because the adapter is attached later, inside the asynchronous response
     * callback.
     */
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promote);
        context = this;

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(true);
        }

        // define widget
        LinearLayout adView = findViewById(R.id.adView);
        recyclerView = findViewById(R.id.recyclerView);

        // declare vertical list layout
        LinearLayoutManager linear = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL,
                false);
        recyclerView.setLayoutManager(linear);

        // loading
        ImageView progressBar = findViewById(R.id.progressBar);
        loading = new Loading(progressBar);

        // network utils
        netUtils = new NetUtils(this);

        // dialog offline
        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });

        // if offline
        if (!netUtils.isOnline()) {
            // When offline, getPromote() is never called, so the list stays without an adapter.
            dialogOffline.show();
        } else {
            // smart banner
            adSakti.smartBanner(adView);

            // create interstitial ad and load interstitial ad
            adSakti.getInterstitial();

            // get promote
            getPromote();
        }
    }

    /**
     * Must run after loading, netUtils and recyclerView are set in onCreate, because the request
     * and its callback use all three.
     */
    private void getPromote() {
        // show loading
        loading.show();

        // get params
        TreeMap<String, String> params = netUtils.params();
        // Adds the user agent, and the package name under X-Client-Name, to the map handed to
        // NetInterceptor; put replaces any equal key already returned by params().
        params.put("User-Agent", netUtils.ua());
        params.put("X-Client-Name", getPackageName());

        // build client and request
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit(netUtils.configUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        // enqueue runs the call off the main thread, and Retrofit on Android delivers onResponse
        // and onFailure on the main thread, so they can touch the views directly.
        Call<String> call = netInterface.promote();
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // Hidden first so the indicator goes away even when the body is null or fails to
                // parse.
                loading.hide();
                try {
                    String body = netUtils.getBody(response);
                    // A null body from getBody leaves the list without an adapter and shows no
                    // message.
                    if (body != null) {
                        // parse promote list
                        JSONArray jarr = new JSONArray(body);

                        // new adapter
                        AdapterPromote adapterPromote = new AdapterPromote(context,
                                jarr);
                        recyclerView.setAdapter(adapterPromote);
                    }
                } catch (JSONException e) {
                    // A body that is not a JSON array is only logged, and the list stays without
                    // an adapter.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // Network failures are not reported to the user; only the indicator is hidden.
                loading.hide();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returning true marks home as handled even when the ad is shown and the screen
                // stays open.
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
        // Back leaves the activity open whenever an interstitial is shown instead.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
