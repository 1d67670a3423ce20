/*
 * Builds, in the constructor, a non-cancellable alert saying there is no connection. Back presses
 * and outside taps can't close it, so its single Exit button is the only way out, and that button
 * hands control to OfflineListener.onExit.
 */
package com.video.naruto.shippuden.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.video.naruto.R;

/**
 * "No internet" with one Exit button; it can't be cancelled.
 */
public class DialogOffline {

    public interface OfflineListener {
        void onExit();
    }

    private final AlertDialog dialog;

    public DialogOffline(Context context, final OfflineListener listener) {
        dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.noinet)
                .setCancelable(false)
                .setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The button closes the dialog; what exiting means is left to the
                        // listener.
                        listener.onExit();
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
