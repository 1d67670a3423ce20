/*
 * Builds, once in the constructor, a non-cancellable alert explaining the draw-over-other-apps
 * permission. Because it can't be cancelled, the user leaves it only through its two buttons:
 * Allow calls the listener's onAllow and Close calls onClose. show() may be called after
 * construction.
 */
package com.video.naruto.shippuden.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.video.naruto.R;

/**
 * Tells why drawing over other apps is needed, with Allow and Close.
 */
public class DialogOverlay {

    public interface OverlayListener {
        void onClose();

        void onAllow();
    }

    private final AlertDialog dialog;

    public DialogOverlay(Context context, final OverlayListener listener) {
        dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.overlay_text)
                .setCancelable(false)
                .setPositiveButton(R.string.overlay_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Only reports the choice; opening the permission screen is the listener's
                        // job.
                        listener.onAllow();
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        listener.onClose();
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
