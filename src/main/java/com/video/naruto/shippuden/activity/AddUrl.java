/*
 * Turns a pasted link into a video ID and opens ViewVideo with it. When offline it only shows
 * DialogOffline, whose exit choice calls the inherited exit; when online it sets up the banner and
 * interstitial and wires the clear icon, the keyboard Go action and the fetch button, the last two
 * both calling validatorUrl. Back, the toolbar arrow and every validation first call
 * adSakti.showInterstitial and act only when it returns false.
 */
package com.video.naruto.shippuden.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.video.naruto.R;
import com.video.naruto.shippuden.dialog.DialogOffline;
import com.video.naruto.shippuden.network.NetUtils;
import com.video.naruto.shippuden.utils.SmartUtils;

import org.apache.commons.lang3.StringUtils;

public class AddUrl extends ActivityHeader {

    private Context context;
    private Resources resources;

    private EditText editTextUrl;
    private SmartUtils smartUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_url);
        context = this;
        resources = getResources();
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        NetUtils netUtils = new NetUtils(this);
        smartUtils = new SmartUtils(this);
        LinearLayout adView = findViewById(R.id.adView);
        editTextUrl = findViewById(R.id.editTextUrl);
        final Button buttonFeatch = findViewById(R.id.buttonFeatch);
        ImageView clear = findViewById(R.id.clear);
        DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
            @Override
            public void onExit() {
                exit();
            }
        });
        // Offline, no listeners are attached, so the clear icon, Go action and button do nothing.
        if(!netUtils.isOnline()){
            dialogOffline.show();
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editTextUrl.setText("");
                }
            });
            editTextUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Go action is consumed; other actions return false so the default
                    // editor handling runs.
                    if(actionId == EditorInfo.IME_ACTION_GO) {
                        validatorUrl(v);
                        return true;
                    }
                    return false;
                }
            });
            buttonFeatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    validatorUrl(v);
                }
            });
        }
    }

    private void validatorUrl(View view){
        // When showInterstitial returns true this press is used up and the link is not checked;
        // the user has to press again.
        if(!adSakti.showInterstitial()) {
            if (view != null) {
                smartUtils.hideKeyboard(view);
            }
            // Starts as an error and is cleared only once a non-empty ID is found, so every other
            // path ends in the toast.
            boolean error = true;
            String vUrl = editTextUrl.getText().toString();
            if (!vUrl.isEmpty()) {
                try {
                    Uri uri = Uri.parse(vUrl);
                    // Accepts a host containing youtube.com with /watch in the path, or a host
                    // containing youtu.be with any path; these are substring checks, so subdomains
                    // match too. Example: a youtu.be link with path /abc123 gives abc123 from its
                    // last segment; a youtube.com /watch link with v=abc123 gives it from the
                    // query.
                    if ((StringUtils.contains(uri.getHost(), "youtube.com") && uri.getPath() != null && StringUtils.contains(uri.getPath(), "/watch")) ||
                            (StringUtils.contains(uri.getHost(), "youtu.be") && uri.getPath() != null)) {
                        String videoId;
                        if (StringUtils.contains(uri.getHost(), "youtu.be")) {
                            videoId = uri.getLastPathSegment();
                        } else {
                            videoId = uri.getQueryParameter("v");
                        }
                        // A missing or empty ID, such as a youtu.be link with only "/" as path or
                        // a watch link without v, falls through to the error toast.
                        if (videoId != null && !videoId.isEmpty()) {
                            error = false;
                            Intent intent = new Intent(context, ViewVideo.class);
                            intent.putExtra("videoId", videoId);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            if(error){
                showInfo();
            }
        }
    }

    private void showInfo() {
        Toast.makeText(context, resources.getString(R.string.add_url_invalid), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen only when showInterstitial returns false; otherwise the press is
        // consumed and the screen stays.
        if(!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The up arrow is reported as handled either way, so ActivityHeader never sees it.
                if(!adSakti.showInterstitial()) {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
