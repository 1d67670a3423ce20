/*
 * Shows an information alert about choosing the save folder, built fresh on each show() call; its
 * one OK button only closes it.
 */
package com.video.naruto.shippuden.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.video.naruto.R;

/**
 * Help on choosing the save folder.
 */
public class SettingSaf {

    private final Context context;

    public SettingSaf(Context context) {
        this.context = context;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.saf_title)
                .setMessage(R.string.saf_text)
                .setPositiveButton(R.string.saf_ok, null)
                .show();
    }
}
