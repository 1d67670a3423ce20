package com.video.naruto.shippuden.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Save-folder checks and the file path behind a document tree URI.
 */
public class FileUtils {

    private final Context context;

    public FileUtils(Context context) {
        this.context = context;
    }

    /**
     * True when the folder exists or can be made, and can be written.
     */
    public boolean writable(String path) {
        File folder = new File(path);
        return (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
    }

    /**
     * For example content://com.android.externalstorage.documents/tree/primary%3AMovies and "a.mp4"
     * give /storage/emulated/0/Movies/a.mp4; a tree id "XXXX-XXXX:dir" of another volume gives
     * /storage/XXXX-XXXX/dir/a.mp4.
     */
    public String getRealPath(String treeUri, String name) {
        // path segments are decoded: ["tree", "primary:Movies"]
        String[] treeId = Uri.parse(treeUri).getPathSegments().get(1).split(":", 2);
        String root = "primary".equalsIgnoreCase(treeId[0])
                ? Environment.getExternalStorageDirectory().getPath()
                : "/storage/" + treeId[0];
        File folder = new File(root, treeId.length > 1 ? treeId[1] : "");
        return new File(folder, name).getPath();
    }

    /**
     * Grants read access on uri to every app that can take the intent.
     */
    public void grantedPermission(Intent intent, Uri uri) {
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY)) {
            context.grantUriPermission(info.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
