/*
 * Opens a dialog for one download id. It first fills the bar and state text from the stored
 * DownloadDB record, then updates them from DOWNLOAD_PROGRESS broadcasts that carry the same dlid.
 * shareOnFinish runs on both paths, so with actionType 1 a download that had already finished when
 * the dialog opened is shared at once. The receiver is registered for as long as the dialog
 * exists, and dismissing the dialog by any route unregisters it.
 */
package com.video.naruto.shippuden.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.video.naruto.R;
import com.video.naruto.shippuden.database.DownloadDB;
import com.video.naruto.shippuden.services.DownloadServices;
import com.video.naruto.shippuden.utils.DownloadUtils;
import com.video.naruto.shippuden.utils.ShareUtils;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Follows one download through DownloadServices' broadcasts. With actionType 1 the finished file
 * is shared and the dialog closes; with 0 it only shows the state.
 */
public class DownloadProgress {

    private final Context context;
    private final String dlid;
    private final ShareUtils shareUtils;
    private final int actionType;
    private final DownloadUtils downloadUtils;
    private AlertDialog dialog;

    public DownloadProgress(Context context, String dlid, ShareUtils shareUtils, int actionType) {
        this.context = context;
        this.dlid = dlid;
        this.shareUtils = shareUtils;
        this.actionType = actionType;
        downloadUtils = new DownloadUtils(context);
    }

    public void show() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_download_progress, null);
        final ProgressBar progress = view.findViewById(R.id.progress);
        final TextView state = view.findViewById(R.id.state);

        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Broadcasts for other downloads are ignored; StringUtils.equals is null-safe, so
                // an intent without the extra simply doesn't match.
                if (StringUtils.equals(dlid, intent.getStringExtra("dlid"))) {
                    String dlState = intent.getStringExtra("state");
                    downloadUtils.display(progress, state, dlState,
                            intent.getLongExtra("downloaded", 0), intent.getLongExtra("size", 0));
                    shareOnFinish(dlState);
                }
            }
        };
        // registered before the record is read, so no step between the two is missed
        DownloadServices.register(context, receiver);
        HashMap<String, String> data = new DownloadDB(context).data(dlid);

        dialog = new AlertDialog.Builder(context)
                .setTitle(data.get("title"))
                .setView(view)
                .setPositiveButton(R.string.download_hide, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Every way of closing (Hide, the back key, or shareOnFinish) passes here, and
                // this is the only place the receiver is unregistered.
                context.unregisterReceiver(receiver);
            }
        });
        dialog.show();
        // The stored record sets the first view after show(), before any broadcast can arrive on
        // the main thread.
        downloadUtils.display(progress, state, data);
        // Covers a download that ended before the dialog opened, when no further broadcast will
        // come.
        shareOnFinish(data.get("state"));
    }

    private void shareOnFinish(String dlState) {
        if (actionType == 1 && StringUtils.equals(dlState, DownloadServices.DOWNLOAD_FINISH)) {
            shareUtils.shareVideo(dlid);
            // Dismissing triggers the unregister above, so no later broadcast reaches the closed
            // dialog.
            dialog.dismiss();
        }
    }
}
