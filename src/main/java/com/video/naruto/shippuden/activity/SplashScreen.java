/*
 * Runs a startup chain that gates entry to MainPage. After the fade-in animations end, it checks
 * connectivity and ytSakti.devSakti(), then moves through terms acceptance, storage permissions,
 * overlay permission, the appConfig request and the getConf request, and each step calls the next
 * only on success. Any failure stops the chain at showDialog, whose type argument picks which step
 * the retry button restarts from. Permission and settings answers arrive through
 * onRequestPermissionsResult and onActivityResult, which rejoin the chain at requestOverlay or
 * appConfig. The netUtils, preference and jUtils fields are created in onCreate, before the
 * version animation can end and use them.
 */
package com.video.naruto.shippuden.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.video.naruto.R;
import com.video.naruto.shippuden.dialog.DialogOverlay;
import com.video.naruto.shippuden.dialog.DialogTos;
import com.video.naruto.shippuden.nativeLibs.VideoTube;
import com.video.naruto.shippuden.network.NetInterceptor;
import com.video.naruto.shippuden.network.NetInterface;
import com.video.naruto.shippuden.network.NetUtils;
import com.video.naruto.shippuden.utils.JUtils;
import com.video.naruto.shippuden.utils.Loading;
import com.video.naruto.shippuden.utils.Preference;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SplashScreen extends ActivityHeader {
  private Resources resources;
  private ImageView progressBar;
  private NetUtils netUtils;
  private Preference preference;
  private VideoTube ytSakti;
  private JUtils jUtils;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splash_screen);
    resources = getResources();

    ImageView logo = findViewById(R.id.logo);
    logo.setAlpha(1.0f);
    Animation anim = AnimationUtils.loadAnimation(this,R.anim.translate_top_to_center);
    logo.startAnimation(anim);

    ytSakti = new VideoTube(this);
    netUtils = new NetUtils(this);
    preference = new Preference(this);
    jUtils = new JUtils();
    
    TextView appName = findViewById(R.id.appName);
    progressBar = findViewById(R.id.progressBar);
    Loading loading = new Loading(progressBar);
    loading.show();
    TextView version = findViewById(R.id.version);
    version.setText(resources.getString(R.string.version,resources.getString(R.string.app_name),"1.2"));
    // appName and progressBar start fading in after 1700 ms. The version text waits 2500 ms and
    // fades for 500 ms, so its end listener, which starts the whole chain, fires about 3000 ms
    // after onCreate, once the last fade is done.
    showAnim(appName,1700).start();
    showAnim(progressBar,1700).start();
    ObjectAnimator objectAnimator = showAnim(version,2500);
    objectAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // The connection is tested before devSakti, so an offline device sees only the no-internet
        // message. Both dialogs here use type 0, which adds no retry button, so exit is the only
        // choice.
        if (!netUtils.isOnline()) {
          showDialog(resources.getString(R.string.noinet),0);
        } else if (!ytSakti.devSakti()) {
          showDialog(resources.getString(R.string.unautorized),0);
        } else {
          termOfServices();
        }
        super.onAnimationEnd(animation);
      }
    });
    objectAnimator.start();
  }

  private void termOfServices() {
    // The terms dialog appears only until it is accepted once; updateTos records the acceptance,
    // so later launches go straight to requestPermission. Closing the dialog exits.
    if (!preference.tos()) {
      DialogTos dialogTos = new DialogTos(this);
      dialogTos.setTosListener(new DialogTos.TosListener() {
        @Override
        public void onAccept() {
          preference.updateTos();
          requestPermission();
        }

        @Override
        public void onClose() {
          exit();
        }
      });
      dialogTos.show();
    } else {
      requestPermission();
    }
  }

  private void requestPermission() {
    // Runtime permissions apply only from API 23 (M), so older versions skip straight to
    // requestOverlay.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // The sum is non-zero as soon as either permission is not granted
      if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        + ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        // Request code 112 matches the case in onRequestPermissionsResult, where the chain resumes
        // once the user answers.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
          112);
      } else {
        requestOverlay();
      }
    } else {
      requestOverlay();
    }

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The first denied result shows the type 1 dialog, whose retry reruns requestPermission, and
    // stops the scan. An empty grantResults array or any other request code leaves error false and
    // moves on to requestOverlay.
    boolean error = false;
    switch (requestCode) {
      case 112:
        if (grantResults.length > 0) {
          for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
              showDialog(resources.getString(R.string.permission_rejected),1);
              error = true;
              break;
            }
          }
        }
        break;
    }
    if (!error) {
      requestOverlay();
    }
  }

  private void requestOverlay() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      // Without draw-over-apps permission, DialogOverlay is shown first. Its onAllow leads to the
      // system settings screen and its onClose exits.
      if (!Settings.canDrawOverlays(this)) {
        DialogOverlay dialogOverlay = new DialogOverlay(this, new DialogOverlay.OverlayListener() {
          @Override
          public void onClose() {
            exit();
          }

          @Override
          public void onAllow() {
            overLayPermission();
          }
        });
        dialogOverlay.show();
      } else {
        appConfig();
      }
    } else {
      appConfig();
    }
  }

  private void overLayPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.canDrawOverlays(this)) {
        // The package URI opens the overlay settings page for this app. Code 2084 matches
        // onActivityResult, which re-reads canDrawOverlays instead of trusting resultCode.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 2084);
      } else {
        appConfig();
      }
    } else {
      appConfig();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only request 2084 is handled here; every other code just goes on to super. A refusal shows
    // the type 3 dialog, whose retry returns to requestOverlay.
    if (requestCode == 2084) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (Settings.canDrawOverlays(this)) {
          appConfig();
        } else {
          showDialog(resources.getString(R.string.overlay_rejected),3);
        }
      } else {
        showDialog(resources.getString(R.string.overlay_rejected),3);
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void appConfig(){
    // The time is in whole seconds, so 12999 ms becomes "12". The same epoch string is signed and
    // then sent beside the signature, so the two always match.
    String epoch = String.valueOf(System.currentTimeMillis() / 1000);
    String sign = ytSakti.sign(epoch);
    // The map from netUtils.params() gets client identification entries and is passed to
    // NetInterceptor on a freshly built client for the config URL.
    TreeMap<String, String> params = netUtils.params();
    params.put("User-Agent", netUtils.ua());
    params.put("X-Client-Version", "12");
    params.put("X-Client-Name", getPackageName());
    OkHttpClient.Builder httpClient = netUtils.builder();
    httpClient.addInterceptor(new NetInterceptor(params));
    Retrofit retrofit = netUtils.retrofit(netUtils.configUrl(), httpClient);
    NetInterface netInterface = retrofit.create(NetInterface.class);
    Call<String> call = netInterface.appConfig(sign,epoch);
    call.enqueue(new Callback<String>() {
      @Override
      public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
        // error starts true, so a null or empty body, invalid JSON or a missing "admob" key all
        // end in the type 2 dialog, whose retry reruns appConfig. Only a response with "admob" is
        // stored through preference.configuration, and only then does getConf run.
        boolean error = true;
        try {
          String body = netUtils.getBody(response);
          if (body != null && !body.isEmpty()){
            JSONObject json = new JSONObject(body);
            if (jUtils.has(json,"admob")){
              error = false;
              preference.configuration(json);
              getConf();
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        if (error){
          showDialog(resources.getString(R.string.config_failed),2);
        }
      }

      @Override
      public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
        showDialog(resources.getString(R.string.config_failed),2);
      }
    });
  }

  private void getConf(){
    // The full URL, with a fixed countryCode of US, is passed to the call, while the Retrofit base
    // is the same cdnfreemusic() host.
    String url = netUtils.cdnfreemusic()+"/user/getConf?countryCode=US";
    TreeMap<String, String> params = netUtils.params();
    params.put("User-Agent", netUtils.ua());
    params.put("devicename", Build.MODEL);
    params.put("client","android");
    params.put("vername", preference.vername());
    params.put("vercode", preference.vercode());
    OkHttpClient.Builder httpClient = netUtils.builder();
    httpClient.addInterceptor(new NetInterceptor(params));
    Retrofit retrofit = netUtils.retrofit(netUtils.cdnfreemusic(), httpClient);
    NetInterface netInterface = retrofit.create(NetInterface.class);
    Call<String> call = netInterface.cdnfreemusic(url);
    call.enqueue(new Callback<String>() {
      @Override
      public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
        // Success needs a "data" object holding "iosServer", whose string is saved with
        // updateYtKey before moving on. An empty body is not tested here, but it fails parsing,
        // and that JSONException leaves error true. Retry uses type 2, so it restarts at appConfig
        // and both requests run again.
        boolean error = true;
        try {
          String body = netUtils.getBody(response);
          if (body != null){
            JSONObject json = new JSONObject(body);
            if (jUtils.has(json,"data")){
              JSONObject jdata = json.getJSONObject("data");
              if (jUtils.has(jdata,"iosServer")){
                error = false;
                preference.updateYtKey(jdata.getString("iosServer"));
                goToMainPage();
              }
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        if (error){
          showDialog(resources.getString(R.string.config_failed),2);
        }
      }

      @Override
      public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
        showDialog(resources.getString(R.string.config_failed),2);
      }
    });
  }

  private void goToMainPage(){
    // Any view animation on progressBar is cleared before leaving. finish removes the splash from
    // the back stack, so back from MainPage cannot return here.
    progressBar.clearAnimation();
    Intent intent = new Intent(this,MainPage.class);
    startActivity(intent);
    overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
    finish();
  }

  private void showDialog(String msg,int type){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(msg);
    // Every dialog gets an exit button. type adds a retry button: 1 reruns requestPermission, 2
    // reruns appConfig, 3 reruns requestOverlay, and any other value, such as 0, adds none.
    builder.setNeutralButton(resources.getString(R.string.exit), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        exit();
      }
    });
    switch (type){
      case 1:
        builder.setPositiveButton(resources.getString(R.string.tryagain), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            requestPermission();
          }
        });
        break;
      case 2:
        builder.setPositiveButton(resources.getString(R.string.tryagain), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            appConfig();
          }
        });
        break;
      case 3:
        builder.setPositiveButton(resources.getString(R.string.tryagain), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            requestOverlay();
          }
        });
        break;
    }
    AlertDialog alert = builder.create();
    // Returning true consumes every key, and back calls exit, so the dialog can only be left
    // through its buttons or by exiting.
    alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface arg0, int keyCode,
                           KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
          exit();
        }
        return true;
      }
    });
    // Network callbacks can arrive after the activity has finished, and a dialog cannot be shown
    // on a window that is gone, so showing is skipped then.
    if (!isDestroyed() && !isFinishing()){
      alert.show();
    }
  }

  /**
   * Returns an unstarted 500 ms fade from transparent to opaque that begins after the given delay.
   * Callers start it themselves, which lets onCreate attach a listener to the version fade first.
   */
  private ObjectAnimator showAnim(View view,int delay) {
    ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
    alphaAnimation.setStartDelay(delay);
    alphaAnimation.setDuration(500);
    return alphaAnimation;
  }

  @Override
  public void onBackPressed() {
    // Back calls exit at any stage of the chain instead of the default back handling.
    exit();
  }
}
