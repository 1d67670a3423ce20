package com.video.naruto.shippuden.ads;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no banner and no
 * interstitial, so showInterstitial() always answers false and every gated action goes ahead.
 */
public class AdSakti {

    public AdSakti(Activity activity) {
    }

    public void smartBanner(LinearLayout adView) {
    }

    public void getInterstitial() {
    }

    public boolean showInterstitial() {
        return false;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
