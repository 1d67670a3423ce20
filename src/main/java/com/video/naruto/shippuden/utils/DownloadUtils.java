/*
 * Wraps a DownloadDB for the download screens. exists and hasFinish read a record by its dlid, and
 * validator checks the record's save folder and marks the record failed when it cannot be written.
 * The two display methods turn a record, or its raw values, into a ProgressBar position and a
 * state label.
 */
package com.video.naruto.shippuden.utils;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;
import android.text.format.Formatter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.video.naruto.R;
import com.video.naruto.shippuden.database.DownloadDB;
import com.video.naruto.shippuden.services.DownloadServices;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Checks on stored downloads, and how a download's progress is shown.
 */
public class DownloadUtils {

    private final Context context;
    private final DownloadDB downloadDB;

    public DownloadUtils(Context context) {
        this.context = context;
        downloadDB = new DownloadDB(context);
    }

    public boolean exists(String dlid) {
        return downloadDB.exists(dlid);
    }

    public boolean hasFinish(String dlid) {
        // StringUtils.equals is null-safe, so a null state gives false instead of throwing.
        return StringUtils.equals(downloadDB.state(dlid), DownloadServices.DOWNLOAD_FINISH);
    }

    /**
     * True when the record's folder can be written. Otherwise the record is marked failed and the
     * user is told.
     */
    public boolean validator(String dlid) {
        HashMap<String, String> data = downloadDB.data(dlid);
        String savePath = data.get("savePath");
        boolean writable;
        // isUri "1" marks a document tree URI. Any other value, including a missing key, is
        // treated as a plain file path.
        if (StringUtils.equals(data.get("isUri"), "1")) {
            DocumentFile tree = DocumentFile.fromTreeUri(context, Uri.parse(savePath));
            writable = tree != null && tree.canWrite();
        } else {
            // Creates the folder with mkdirs when it does not exist yet.
            writable = new FileUtils(context).writable(savePath);
        }
        if (!writable) {
            downloadDB.updateState(dlid, DownloadServices.DOWNLOAD_FAILED);
            Toast.makeText(context, context.getString(R.string.setting_writable_failed, savePath),
                    Toast.LENGTH_LONG).show();
        }
        return writable;
    }

    /**
     * Shows a DownloadDB row (keys state, downloaded, size).
     */
    public void display(ProgressBar progressBar, TextView stateText, HashMap<String, String> data) {
        // NumberUtils.toLong gives 0 for a null or non-numeric value, so a row without a size
        // shows 0 percent.
        display(progressBar, stateText, data.get("state"), NumberUtils.toLong(data.get("downloaded")),
                NumberUtils.toLong(data.get("size")));
    }

    /**
     * Sets the bar to the percentage done and the text to the state, with the sizes while running.
     */
    public void display(ProgressBar progressBar, TextView stateText, String state, long downloaded, long size) {
        progressBar.setMax(100);
        if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) {
            progressBar.setProgress(100);
        } else {
            // Multiplying in long before dividing keeps the precision: 50000 of 200000 bytes gives
            // 5000000 / 200000 = 25. A size of 0 shows 0 instead of dividing by zero.
            progressBar.setProgress(size > 0 ? (int) (downloaded * 100 / size) : 0);
        }
        String text;
        // Switching on a null String throws, so defaultString turns null into an empty string.
        // That value, and any unknown state, falls to the wait label.
        switch (StringUtils.defaultString(state)) {
            case DownloadServices.DOWNLOAD_RUNNING:
                text = context.getString(R.string.download_state_running,
                        Formatter.formatShortFileSize(context, downloaded),
                        Formatter.formatShortFileSize(context, size));
                break;
            case DownloadServices.DOWNLOAD_FINISH:
                text = context.getString(R.string.download_state_finish);
                break;
            case DownloadServices.DOWNLOAD_FAILED:
                text = context.getString(R.string.download_state_failed);
                break;
            case DownloadServices.DOWNLOAD_STOP:
                text = context.getString(R.string.download_state_stop);
                break;
            default:
                text = context.getString(R.string.download_state_wait);
                break;
        }
        stateText.setText(text);
    }
}
