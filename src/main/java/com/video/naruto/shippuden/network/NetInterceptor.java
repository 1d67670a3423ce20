/*
 * OkHttp interceptor that copies each name-value entry of the given map onto every request as a
 * header before passing the request down the chain. TreeMap iterates its keys in sorted order.
 */
package com.video.naruto.shippuden.network;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds every entry of the given map to each request as a header.
 */
public class NetInterceptor implements Interceptor {

    private final TreeMap<String, String> params;

    public NetInterceptor(TreeMap<String, String> params) {
        this.params = params;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // header() replaces any existing header with the same name instead of adding a second
            // one.
            builder.header(entry.getKey(), entry.getValue());
        }
        return chain.proceed(builder.build());
    }
}
