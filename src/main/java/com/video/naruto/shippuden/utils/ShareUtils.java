/*
 * Shares a finished download with other apps: it looks up the download record by id and builds an
 * ACTION_SEND intent that carries a Uri to the saved file. It then shows a system chooser. The
 * constructor takes the database, string resources and file helper from one Context, so callers
 * must pass an Activity. An unknown id or a failed chooser launch is reported by a long toast,
 * while a download that is not finished produces nothing.
 */
package com.video.naruto.shippuden.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.video.naruto.R;
import com.video.naruto.shippuden.database.DownloadDB;
import com.video.naruto.shippuden.services.DownloadServices;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class ShareUtils {

    private final Context context;
    private final Activity activity;
    private final DownloadDB downloadDB;
    private final SmartUtils smartUtils;
    private final Resources resources;
    private final FileUtils fileUtils;

    public ShareUtils(Context c) {
        this.context = c;
        // The cast throws ClassCastException when the Context is not an Activity, such as an
        // application or service context.
        this.activity = (Activity) context;
        this.downloadDB = new DownloadDB(context);
        this.smartUtils = new SmartUtils(context);
        this.resources = context.getResources();
        this.fileUtils = new FileUtils(context);
    }

    public void shareVideo(String dlid) {

        // An unknown id stops here with a toast naming that id.
        if (!downloadDB.exists(dlid)) {
            // Video file details not found
            showInfo(resources.getString(R.string.share_dl_id_not_found, dlid));
        } else {
            // Retrieve download informations
            HashMap<String, String> datadb = downloadDB.data(dlid);
            String dataname = datadb.get("filename");
            String datastate = datadb.get("state");
            String datasavePath = datadb.get("savePath");
            String mimeType = datadb.get("mimeType");
            boolean isVideo = StringUtils.startsWithIgnoreCase(mimeType, "video");

            String isUri = datadb.get("isUri");
            // A null isUri field throws NullPointerException here, and only the exact value "1"
            // selects the Uri-backed path branch.
            boolean dataisUri = isUri.equals("1");

            // Check if the file is download completed
            if (StringUtils.equals(datastate, DownloadServices.DOWNLOAD_FINISH)) {

                // Get share intent ready
                Intent shareIntent = new Intent();
                // Reached only when state equals DOWNLOAD_FINISH; any other state, including null,
                // returns without any feedback.
                shareIntent.setAction(Intent.ACTION_SEND);
                if (isVideo) {
                    shareIntent.setType("video/*");
                } else {
                    shareIntent.setType("audio/*");
                }

                if (dataisUri) {

                    // Grant permission for New Intent need for Uri File
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Only the Uri-backed branch adds the persistable grant; the plain-path branch
                    // relies on grantedPermission alone.
                    shareIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                    // Build the file Uri according to version
                    String realpath = fileUtils.getRealPath(datasavePath, dataname);
                    Uri file;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        file = FileProvider.getUriForFile(context,
                                context.getPackageName() + ".fileProvider",
                                new File(realpath));
                    } else {
                        file = Uri.fromFile(new File(realpath));
                    }

                    // Grant access to the Uri and attach it
                    fileUtils.grantedPermission(shareIntent, file);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, file);

                } else {

                    Uri file;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The path is savePath plus the filename, so "/sdcard/Download" and
                        // "a.mp4" give "/sdcard/Download/a.mp4".
                        String filepath = datasavePath + "/" + dataname;
                        file = FileProvider.getUriForFile(context,
                                context.getPackageName() + ".fileProvider",
                                new File(filepath));
                    } else {
                        file = Uri.fromFile(new File(datasavePath + "/" + dataname));
                    }

                    // Grant access to the Uri and attach it
                    fileUtils.grantedPermission(shareIntent, file);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, file);
                }

                // Show the chooser; report an error if no app can take the file
                try {
                    // Start the intent
                    context.startActivity(Intent.createChooser(shareIntent,
                            resources.getString(R.string.app_name)));
                } catch (Exception e) {
                    // Oops, something wrong
                    Toast.makeText(context, resources.getString(R.string.file_open_file_error,
                            dataname, mimeType), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void showInfo(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

}
