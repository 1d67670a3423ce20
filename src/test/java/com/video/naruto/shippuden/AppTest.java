/*
 * Shared Robolectric setup. Before each test it gets the application, starts one StandInServer for
 * the JVM on the port from googleapis_url, and resets the server's features and ghost flags.
 * configure writes the Preference values that the app's start-up stores. The helpers build an
 * activity through its full setup, read the next started activity and fetch the latest dialog.
 */
package com.video.naruto.shippuden;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.video.naruto.R;
import com.video.naruto.shippuden.utils.Preference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the stand-in server on the port of the app's URL setting, started once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static, so it outlives single tests and the port is bound only once.
     */
    protected static StandInServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (server == null) {
            server = new StandInServer(Uri.parse(app.getString(R.string.googleapis_url)).getPort());
            server.start();
        }
        // Reset before every test, because an earlier test may have changed the flags on the
        // shared server.
        server.features = true;
        server.ghost = false;
    }

    /**
     * Stores what the start stores: the config reply and the API key that getConf hands out.
     */
    protected void configure(boolean features, boolean ghost) throws Exception {
        Preference preference = new Preference(app);
        preference.configuration(new JSONObject().put("admob", new JSONObject())
                .put("features", features).put("ghost", ghost));
        preference.updateYtKey(server.apiKey);
    }

    protected <T extends Activity> T open(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    protected Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected AlertDialog dialog() {
        // The cast fails if the latest dialog is not an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
