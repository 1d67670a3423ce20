package com.video.naruto.shippuden.services;

import android.content.Intent;

import com.video.naruto.R;

/**
 * PLAY_VIDEO ("videoId" or "playlist") plays in a floating video window; CLOSE_VIDEO removes it
 * and stops the service.
 */
public class VideoPlayServices extends OverlayPlayer {

    public static final String PLAY_VIDEO = "com.video.naruto.VideoPlayServices.PLAY_VIDEO";
    public static final String CLOSE_VIDEO = "com.video.naruto.VideoPlayServices.CLOSE_VIDEO";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (PLAY_VIDEO.equals(action)) {
            play(intent, R.layout.popup_video, true);
        } else if (CLOSE_VIDEO.equals(action)) {
            close();
        }
        return START_NOT_STICKY;
    }
}
