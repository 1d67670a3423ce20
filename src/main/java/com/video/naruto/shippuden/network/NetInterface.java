package com.video.naruto.shippuden.network;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Every call returns the raw body as a String; callers parse it with org.json.
 */
public interface NetInterface {

    @GET
    Call<String> googleapis(@Url String url);

    @GET
    Call<String> cdnfreemusic(@Url String url);

    /**
     * Relative to NetUtils.configUrl().
     */
    @GET("appConfig")
    Call<String> appConfig(@Query("sign") String sign, @Query("epoch") String epoch);

    @GET("promote")
    Call<String> promote();
}
