/*
 * Builds a new non-cancellable terms-of-service alert on each show() call. Accept and Close are
 * passed to the TosListener's onAccept and onClose. The listener field is read only when a button
 * is pressed, so setTosListener must have been called by then.
 */
package com.video.naruto.shippuden.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.video.naruto.R;

/**
 * The terms of service with Accept and Close.
 */
public class DialogTos {

    public interface TosListener {
        void onAccept();

        void onClose();
    }

    private final Context context;
    private TosListener listener;

    public DialogTos(Context context) {
        this.context = context;
    }

    public void setTosListener(TosListener listener) {
        this.listener = listener;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.tos_title)
                .setMessage(R.string.tos_text)
                .setCancelable(false)
                .setPositiveButton(R.string.tos_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the field at click time, so a listener set after show() but before
                        // the click is the one that gets called.
                        listener.onAccept();
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClose();
                    }
                })
                .show();
    }
}
