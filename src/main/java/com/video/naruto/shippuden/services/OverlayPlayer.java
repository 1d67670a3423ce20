/*
 * Shows a YouTube embed from a started service in a window drawn over other apps. play builds
 * window parameters from the visible flag. If no overlay exists yet, it inflates and adds the
 * layout; otherwise it relays out the existing window. It then hands webView and the intent to
 * YoutubePlay.load. overlay, webView and windowManager are set together on the first play and
 * cleared by removeOverlay, which both close and onDestroy call.
 */
package com.video.naruto.shippuden.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.video.naruto.R;
import com.video.naruto.shippuden.activity.YoutubePlay;

/**
 * A player in a floating overlay window: a WebView with YoutubePlay's embed page and a close
 * control that stops the service.
 */
abstract class OverlayPlayer extends Service {

    WebView webView;
    private View overlay;
    private WindowManager windowManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Adds the window from layout on the first call and reuses it afterwards. A window that is not
     * visible is 1x1 px and lets touches through.
     */
    void play(Intent intent, int layout, boolean visible) {
        // WRAP_CONTENT lets the layout decide the size, while 1 by 1 px keeps a hidden audio
        // window almost invisible but still attached.
        int size = visible ? WindowManager.LayoutParams.WRAP_CONTENT : 1;
        // Apps may use TYPE_APPLICATION_OVERLAY over other apps from Android 8.0 on; earlier
        // releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | (visible ? 0 : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, type, flags, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;

        // A later PLAY reuses the window and WebView, so the layout argument only matters on the
        // first call.
        if (overlay == null) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            overlay = LayoutInflater.from(this).inflate(layout, null);
            webView = overlay.findViewById(R.id.webView);
            overlay.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
            windowManager.addView(overlay, params);
        } else {
            // updateViewLayout applies the new size and touch flags, so a running player can
            // switch between the visible and hidden forms.
            windowManager.updateViewLayout(overlay, params);
        }
        YoutubePlay.load(webView, intent);
    }

    void close() {
        removeOverlay();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        super.onDestroy();
    }

    private void removeOverlay() {
        if (overlay != null) {
            // The window is removed before its WebView is destroyed. Setting overlay to null makes
            // the later call from onDestroy after close do nothing.
            windowManager.removeView(overlay);
            webView.destroy();
            overlay = null;
        }
    }
}
