/*
 * Robolectric tests of the startup path from SplashScreen to MainPage. The splash shows a terms
 * dialog, then requests storage permissions, then leads to the overlay settings screen, then
 * fetches a config from StandInServer before starting MainPage. Tests answer each step through
 * shadows: granting permissions, calling onRequestPermissionsResult, and delivering an activity
 * result. They read the current dialog's message to tell which step is showing. Preference both
 * presets state, such as accepted terms, and shows what was stored. Offline behaviour is tested by
 * removing the active network.
 */
package com.video.naruto.shippuden;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.video.naruto.R;
import com.video.naruto.shippuden.activity.MainPage;
import com.video.naruto.shippuden.activity.Setting;
import com.video.naruto.shippuden.activity.SplashScreen;
import com.video.naruto.shippuden.services.MusicPlayerServices;
import com.video.naruto.shippuden.services.VideoPlayServices;
import com.video.naruto.shippuden.utils.Preference;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import standin.Host;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    /**
     * answerPermissions sends one result per requested permission, and it sends two, matching
     * these two entries.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Idles 3500 ms after opening so work the splash schedules has run before dialogs are checked.
     */
    private SplashScreen splash() {
        SplashScreen splash = open(SplashScreen.class, new Intent());
        Host.idle(3500);
        return splash;
    }

    /**
     * The button is a DialogInterface constant, and the short idle lets the click's follow-up work
     * run.
     */
    private void click(int button) {
        dialog().getButton(button).performClick();
        Host.idle(50);
    }

    private String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Polls because config loading is asynchronous. Matching on the message keeps an earlier
     * dialog with other text from passing.
     */
    private void waitForDialog(int text) {
        Host.waitUntil(() -> dialog() != null && dialog().isShowing() && message().equals(app.getString(text)));
    }

    /**
     * Replies to the last permission request with its own code and names, giving the same result
     * to both permissions.
     */
    private void answerPermissions(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result, result});
    }

    /**
     * Polls until a started intent names MainPage, skipping intents that have no component.
     */
    private void waitForMainPage() {
        Host.waitUntil(() -> {
            Intent next = nextActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(MainPage.class.getName());
        });
    }

    /** Terms, permissions and overlay answered as a user would lead to the main page with the config and key stored. */
    @Test
    public void startReachesMainPage() {
        SplashScreen splash = splash();
        assertEquals("Naruto Video version 1.2", ((TextView) splash.findViewById(R.id.version)).getText().toString());
        // A positive answer on the terms dialog stores acceptance.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new Preference(app).tos());
        // Granting in the shadow as well as answering the callback keeps later permission checks
        // consistent with the reply.
        shadowOf(app).grantPermissions(STORAGE);
        answerPermissions(splash, PackageManager.PERMISSION_GRANTED);
        // The next positive button leads to the overlay settings screen, started for a result.
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult overlay = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // The overlay is marked allowed before the settings result arrives.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(splash).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        waitForMainPage();
        Preference preference = new Preference(app);
        // The stored key is the one the server issued, and the config turns features on and ghost
        // off.
        assertEquals(server.apiKey, preference.ytKey());
        assertTrue(preference.features());
        assertFalse(preference.isGhost());
    }

    /** Closing the terms exits, closes the video player and leaves the terms unaccepted. */
    @Test
    public void closingTheTermsExits() {
        splash();
        // Negative ends the app: terms stay unaccepted and the video close action is started.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new Preference(app).tos());
        assertEquals(VideoPlayServices.CLOSE_VIDEO, shadowOf(app).getNextStartedService().getAction());
    }

    /** Offline, a screen shows only "no internet"; its Exit stops both players (Setting's only closes). */
    @Test
    public void offlineDialogAndExit() {
        // A null active network is what the app treats as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(Setting.class, new Intent());
        assertEquals(app.getString(R.string.noinet), message());
        // Neutral is Exit. On Setting it starts no service, while on MainPage it starts the video
        // close and then the music stop, in that order.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertNull(shadowOf(app).getNextStartedService());
        open(MainPage.class, new Intent());
        assertEquals(app.getString(R.string.noinet), message());
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(VideoPlayServices.CLOSE_VIDEO, shadowOf(app).getNextStartedService().getAction());
        assertEquals(MusicPlayerServices.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    /** A denied permission and a refused overlay show their retry dialogs. */
    @Test
    public void refusedPromptsShowTheirDialogs() {
        // Terms are preset as accepted so the splash goes straight to the permission request.
        new Preference(app).updateTos();
        SplashScreen splash = splash();
        answerPermissions(splash, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.permission_rejected), message());
        // Positive on the rejection dialog asks again, and this time the grant succeeds.
        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(app).grantPermissions(STORAGE);
        answerPermissions(splash, PackageManager.PERMISSION_GRANTED);
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult overlay = shadowOf(splash).getNextStartedActivityForResult();
        // A canceled result, with overlays never allowed, gives overlay_rejected.
        shadowOf(splash).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.overlay_rejected), message());
    }

    /** A wrong signature and a server that is down show config_failed; Try again reruns both calls. */
    @Test
    public void configFailuresAndRetry() throws Exception {
        new Preference(app).updateTos();
        shadowOf(app).grantPermissions(STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        // A secret that differs from the server's makes the config call fail and shows
        // config_failed.
        server.secret = "another secret";
        splash();
        waitForDialog(R.string.config_failed);
        // With the secret restored but the server stopped, the retry fails to connect and must
        // show the same dialog.
        server.secret = StandInServer.SECRET;
        // The port comes from the googleapis_url resource so the restarted server listens where
        // the app connects.
        int port = Uri.parse(app.getString(R.string.googleapis_url)).getPort();
        server.stop();
        click(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(R.string.config_failed);
        // With a new server on that port, Try again reaches MainPage and stores the new server's
        // key.
        server = new StandInServer(port);
        server.start();
        click(DialogInterface.BUTTON_POSITIVE);
        waitForMainPage();
        assertEquals(server.apiKey, new Preference(app).ytKey());
    }
}
