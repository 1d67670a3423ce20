/*
 * Title dialog for creating or renaming a MainPlayListDB playlist. show() builds a single-line
 * EditText, prefilled when editing, then attaches its own handler to Save so it can check the
 * input before closing. A valid title is written to the database first. The dialog is then
 * dismissed, and only after that is the optional DialogListener told through onSave, so a reload
 * done there already sees the change.
 */
package com.video.naruto.shippuden.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.video.naruto.R;
import com.video.naruto.shippuden.database.MainPlayListDB;

/**
 * Asks for a playlist title. id -1 creates a local (type "2") playlist; another id renames that
 * row. An empty title is refused and the dialog stays open.
 */
public class DialogPlaylist {

    public interface DialogListener {
        void onSave();
    }

    private final Context context;
    private final int id;
    private final MainPlayListDB mainPlayListDB;
    private DialogListener dialogListener;

    public DialogPlaylist(Context context, int id) {
        this.context = context;
        this.id = id;
        mainPlayListDB = new MainPlayListDB(context);
    }

    public void setDialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    public void show() {
        final EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setHint(R.string.dialog_playlist_hint);
        if (id != -1) {
            // Prefilled with the stored title, so editing starts from the current name.
            editText.setText(mainPlayListDB.title(id));
        }

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(id == -1 ? R.string.dialog_playlist_new : R.string.dialog_playlist_edit)
                .setView(editText)
                .setPositiveButton(R.string.dialog_playlist_save, null)
                .setNegativeButton(R.string.dialog_playlist_cancel, null)
                .create();
        dialog.show();

        // Set after show() so that a refused title does not close the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before the check, so "   " counts as empty and " Team 7 " is saved as
                // "Team 7".
                String title = editText.getText().toString().trim();
                if (title.isEmpty()) {
                    Toast.makeText(context, R.string.playlist_title_empty, Toast.LENGTH_SHORT).show();
                } else {
                    if (id == -1) {
                        mainPlayListDB.add("2", "", 0, title, "");
                    } else {
                        mainPlayListDB.updateTitle(id, title);
                    }
                    dialog.dismiss();
                    // The listener is optional; without one the save still happens.
                    if (dialogListener != null) {
                        dialogListener.onSave();
                    }
                }
            }
        });
    }
}
