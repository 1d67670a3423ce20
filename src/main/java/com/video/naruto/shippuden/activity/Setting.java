/*
 * Lets the user pick a download folder and the default video player, storing both in Preference.
 * On Lollipop and later the change button opens the system document-tree picker with request 42.
 * Before Lollipop, or if launching that picker throws, generalFolder() opens the directory chooser
 * library with request 0. onActivityResult saves a chosen file path only after checking it is
 * writable. For a chosen tree URI it takes persistable read and write permission and saves the URI
 * string, and the second updateSavePath argument tells the two kinds apart. When offline, only the
 * dialog is shown and none of these controls are wired.
 */
package com.video.naruto.shippuden.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.video.naruto.R;
import com.video.naruto.shippuden.dialog.DialogOffline;
import com.video.naruto.shippuden.dialog.SettingSaf;
import com.video.naruto.shippuden.network.NetUtils;
import com.video.naruto.shippuden.utils.FileUtils;
import com.video.naruto.shippuden.utils.Preference;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;
import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class Setting extends ActivityHeader {
    /**
     * Typed as the activity itself and used for the SettingSaf dialog and for toasts raised from
     * inside callbacks.
     */
    private Setting context;
    private Resources res;
    private TextView savefolder;
    private FileUtils fileUtils;
    private Preference preference;
    /**
     * Request codes that onActivityResult uses to tell the two pickers apart; any code other than
     * REQUEST_DIRECTORY is handled as a document-tree result.
     */
    private static final int REQUEST_DIRECTORY  = 0;
    private static final int READ_REQUEST_CODE = 42;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        context = this;
        res = getResources();

        // preferences
        preference = new Preference(this);

        // utils
        fileUtils = new FileUtils(this);

        // toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(true);
        }

        // init network utils
        NetUtils netUtils = new NetUtils(this);

        // define widget
        LinearLayout adView = findViewById(R.id.adView);
        Button buttonChange = findViewById(R.id.buttonChange);
        Button buttonHelp = findViewById(R.id.buttonHelp);
        savefolder = findViewById(R.id.saveFolder);
        TextView kitkatWarning = findViewById(R.id.kitkatWarning);
        RadioGroup radioPlayer = findViewById(R.id.radioPlayer);

        // dialog offline
        DialogOffline dialogOffline = new DialogOffline(this,
                new DialogOffline.OfflineListener() {
                    // Unlike the other screens, closing the offline dialog does not call exit(),
                    // so the activity stays open with its controls unwired.
                    @Override
                    public void onExit() {
                        // nothing to do on exit
                    }
                });

        // if offline
        if (!netUtils.isOnline()) {
            dialogOffline.show();
        } else {
            // smart banner
            adSakti.smartBanner(adView);

            // create interstitial ad and load interstitial ad
            adSakti.getInterstitial();

            // show file save path
            String savePath = preference.getSavePath();
            savefolder.setText(savePath);

            // show kitkat warning
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                kitkatWarning.setVisibility(View.VISIBLE);
            }

            // check for button change
            buttonChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            startActivityForResult(intent, READ_REQUEST_CODE);
                        } else {
                            generalFolder();
                        }
                    } catch (Exception e) {
                        // Any exception from starting the document picker, such as no activity
                        // handling ACTION_OPEN_DOCUMENT_TREE, falls back to the directory chooser.
                        generalFolder();
                    }
                }
            });

            // check for button help
            buttonHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SettingSaf settingSaf = new SettingSaf(context);
                    settingSaf.show();
                }
            });

            // preference for action list
            RadioButton selectedButton = (RadioButton) radioPlayer.getChildAt(
                    preference.getVideoPlayer());
            // The stored player value is used as a child index, so the radio buttons must stay in
            // the order videoActivity, videoPopUp, audioPopUp to match 0, 1 and 2. For example, a
            // stored 1 checks the second child. The selection is set before the listener is
            // attached, so restoring it does not write the preference back.
            selectedButton.setChecked(true);
            radioPlayer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    // Any other checked id leaves the stored value unchanged.
                    switch (checkedId) {
                        case R.id.videoActivity:
                            preference.setVideoPlayer(0);
                            break;
                        case R.id.videoPopUp:
                            preference.setVideoPlayer(1);
                            break;
                        case R.id.audioPopUp:
                            preference.setVideoPlayer(2);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Configures the chooser to suggest a new folder named after the app, which the user may
     * rename, and to accept read-only folders; that is why onActivityResult checks writability
     * afterwards.
     */
    private void generalFolder() {
        Intent intent = new Intent(this, DirectoryChooserActivity.class);
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName(res.getString(R.string.app_name))
                .allowReadOnlyDirectory(true)
                .allowNewDirectoryNameModification(true)
                .build();
        intent.putExtra(DirectoryChooserActivity.EXTRA_CONFIG, config);
        startActivityForResult(intent, REQUEST_DIRECTORY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == REQUEST_DIRECTORY) {
            // Other result codes, such as a cancelled chooser, save nothing.
            if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                String path = resultData.getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR);

                // check for writable directory
                boolean writable = fileUtils.writable(path);
                // An unwritable folder keeps the old path and reports the chosen one in a long
                // toast.
                if (!writable) {
                    Toast.makeText(context,
                            res.getString(R.string.setting_writable_failed, path),
                            Toast.LENGTH_LONG).show();
                } else {
                    savefolder.setText(path);
                    // false marks the saved value as a plain file path.
                    preference.updateSavePath(path, false);
                }
            }
        } else {
            // Any request code other than REQUEST_DIRECTORY lands here, which in this class means
            // the document-tree picker; a cancelled picker saves nothing.
            if (resultCode == RESULT_OK) {
                Uri treeUri = resultData.getData();

                int takeFlags = resultData.getFlags();

                // keep only the read and write grant flags
                takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The mask above drops every other bit from the result flags. For example, flags
                // holding read, write and another bit keep only read and write, the mode flags
                // that takePersistableUriPermission takes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                String uriString = treeUri.toString();
                savefolder.setText(uriString);
                // true marks the saved value as a tree URI string rather than a file path; the
                // persistable permission taken above keeps access to it across restarts.
                preference.updateSavePath(uriString, true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity open whenever an interstitial is shown instead.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Returning true marks home as handled even when the ad keeps the screen open.
                if (!adSakti.showInterstitial()) {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
