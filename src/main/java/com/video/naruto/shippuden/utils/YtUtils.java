/*
 * Helper for YouTube content. It opens a video id in the installed YouTube app when present, or in
 * the browser otherwise, and it maps itag format codes to readable descriptions from a small fixed
 * table built in the constructor.
 */
package com.video.naruto.shippuden.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.ArrayMap;

public class YtUtils {

    /**
     * Filled once in the constructor and only read afterwards through itag.
     */
    private ArrayMap<String, String> itags;

    private final Context context;

    public YtUtils(Context c) {
        context = c;

        // itags information
        itags = new ArrayMap<>();
        itags.put("13", "Video 3gp MPEG-4 Visual AAC");
        itags.put("17", "Video 3gp 176x144 MPEG-4 12fps AAC Mono 22.05KHz 24Kbps");
        itags.put("18", "Video mp4 640x360 AVC(MPEG4 H.264) 25fps AAC Stereo 44.1KHz 96Kbps");
        itags.put("22", "Video mp4 1280x720 AVC(MPEG4 H.264) 25fps AAC Stereo 44.1KHz 192Kbps");
        itags.put("36", "Video 3gp 320x240 MPEG4 H.263 25fps AAC Mono 22.05KHz 32Kbps");
        itags.put("37", "Video mp4 1920x1080 H.264 AAC 192Kbps");
        itags.put("38", "Video mp4 4096x3072 H.264 AAC 192Kbps");
        itags.put("82", "Video 3D mp4 640x360 AVC(MPEG4 H.264) 25fps AAC 44.1KHz 128Kbps");
        itags.put("83", "Video 3D mp4 854x480 H.264 AAC 128Kbps");
        itags.put("84", "Video 3D mp4 1280x720 AVC(MPEG4 H.264) 25fps AAC 44.1KHz 192Kbps");
        itags.put("85", "Video 3D mp4 1920x1080 H.264 AAC 192Kbps");
        itags.put("139", "Audio m4a AAC Stereo 44.1KHz 48Kbps");
        itags.put("140", "Audio m4a AAC Stereo 44.1KHz 128Kbps");
        itags.put("141", "Audio m4a AAC Stereo 44.1KHz 256Kbps");
    }

    // Open youtube video
    public void openYoutube(String id) {
        PackageManager pm = context.getPackageManager();
        // The web watch URL is the default, so the video still opens in a browser when the app is
        // missing.
        Uri uri = Uri.parse("https://www.youtube.com/watch?v=" + id);
        try {
            // getPackageInfo succeeds only if the YouTube app is installed, which switches the Uri
            // to the app's vnd.youtube scheme; NameNotFoundException leaves the web URL in place.
            pm.getPackageInfo("com.google.android.youtube", PackageManager.GET_ACTIVITIES);
            uri = Uri.parse("vnd.youtube:" + id);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent yt = new Intent(Intent.ACTION_VIEW);
        yt.setData(uri);
        // NEW_TASK is required when the Context is not an Activity, such as an application
        // context; without it startActivity throws.
        yt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(yt);
    }

    public String itag(String id) {
        // Returns null for any code not in the table, so callers must handle a missing
        // description.
        return itags.get(id);
    }

}
