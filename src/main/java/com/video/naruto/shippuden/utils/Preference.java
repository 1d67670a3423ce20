/*
 * Reads and writes one private SharedPreferences file named "preference". Every write uses apply,
 * so it is saved in the background while later reads in the process already see it. The config
 * reply is kept whole as a JSON string, and features and isGhost parse it again on each call.
 * Version details come from the PackageManager.
 */
package com.video.naruto.shippuden.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's stored settings: the config server's reply, the API key, the terms, the player choice
 * and the save folder.
 */
public class Preference {

    private final Context context;
    private final SharedPreferences preferences;

    public Preference(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
    }

    public void configuration(JSONObject json) {
        preferences.edit().putString("configuration", json.toString()).apply();
    }

    private boolean config(String key) {
        try {
            // A missing config, unparseable JSON or an absent key all give false.
            return new JSONObject(preferences.getString("configuration", "{}")).optBoolean(key, false);
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean features() {
        return config("features");
    }

    public boolean isGhost() {
        return config("ghost");
    }

    public String ytKey() {
        return preferences.getString("ytKey", "");
    }

    public void updateYtKey(String key) {
        preferences.edit().putString("ytKey", key).apply();
    }

    public boolean tos() {
        return preferences.getBoolean("tos", false);
    }

    public void updateTos() {
        preferences.edit().putBoolean("tos", true).apply();
    }

    private PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public String vername() {
        return packageInfo().versionName;
    }

    public String vercode() {
        return String.valueOf(packageInfo().versionCode);
    }

    /**
     * 0 the player activity, 1 the video popup, 2 the audio popup.
     */
    public int getVideoPlayer() {
        return preferences.getInt("videoPlayer", 0);
    }

    public void setVideoPlayer(int player) {
        preferences.edit().putInt("videoPlayer", player).apply();
    }

    /**
     * A plain folder path, or a document tree URI when isTreeUri() is true.
     */
    public String getSavePath() {
        // The public Downloads folder is returned only until updateSavePath first stores a path.
        return preferences.getString("savePath", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
    }

    public boolean isTreeUri() {
        return preferences.getBoolean("isUri", false);
    }

    /**
     * Path and flag are written in one edit, so a reader does not see one without the other.
     */
    public void updateSavePath(String path, boolean isUri) {
        preferences.edit().putString("savePath", path).putBoolean("isUri", isUri).apply();
    }
}
