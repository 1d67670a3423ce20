/*
 * Helpers that request code combines in a fixed order: params() and ua() supply headers, builder()
 * gives an OkHttp builder with timeouts that can take interceptors, and retrofit() binds the built
 * client to a base URL. getBody then takes the text of a reply, and isOnline checks for an active,
 * connected network first.
 */
package com.video.naruto.shippuden.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.video.naruto.R;

import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Connectivity check and the pieces every request is built from. The three server base URLs are
 * settings (string resources).
 */
public class NetUtils {

    private final Context context;

    public NetUtils(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When getSystemService returns null or no network is active, the device counts as
        // offline.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public TreeMap<String, String> params() {
        // Returns a new empty map on each call, so headers added by one caller are never shared
        // with another.
        return new TreeMap<>();
    }

    public String ua() {
        // For example "Mozilla/5.0 (Linux; Android 13; MODEL)", with the device's release and
        // model.
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public OkHttpClient.Builder builder() {
        // Returns the builder, not a client, so callers can add interceptors before building.
        return new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);
    }

    public Retrofit retrofit(String baseUrl, OkHttpClient.Builder builder) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }

    /**
     * The body of a successful reply, else null.
     */
    public String getBody(Response<String> response) {
        // isSuccessful means a 200-299 status; any other status, redirects included, gives null.
        return response.isSuccessful() ? response.body() : null;
    }

    public String googleapis() {
        return context.getString(R.string.googleapis_url);
    }

    public String configUrl() {
        return context.getString(R.string.config_url);
    }

    public String cdnfreemusic() {
        return context.getString(R.string.cdnfreemusic_url);
    }
}
