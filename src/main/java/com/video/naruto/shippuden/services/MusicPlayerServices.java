package com.video.naruto.shippuden.services;

import android.content.Intent;

import com.video.naruto.R;

/**
 * PLAY_VIDEO ("videoId" or "playlist") plays for listening in an overlay window that shows as a
 * small popup only when "showPopUp" is true; ACTION_STOP removes it and stops the service.
 */
public class MusicPlayerServices extends OverlayPlayer {

    public static final String PLAY_VIDEO = "com.video.naruto.MusicPlayerServices.PLAY_VIDEO";
    public static final String ACTION_STOP = "com.video.naruto.MusicPlayerServices.ACTION_STOP";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (PLAY_VIDEO.equals(action)) {
            play(intent, R.layout.popup_audio, intent.getBooleanExtra("showPopUp", false));
        } else if (ACTION_STOP.equals(action)) {
            close();
        }
        return START_NOT_STICKY;
    }
}
