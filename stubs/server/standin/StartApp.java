package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host's part only. It brings up the stand-in server, launches the app's launcher
 * activity as the launcher would, lets the clock run, answers the permission, overlay and terms
 * prompts as a user would, and prints each screen the app reaches. Run it with
 * `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private Dialog answered;
    private ShadowActivity.PermissionsRequest granted;

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(18080);
        server.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = launch(launch);
            for (int step = 0; step < 600 && !activity.getLocalClassName().endsWith("MainPage"); step++) {
                Host.idle(50);
                answerDialog();
                ShadowActivity shadow = shadowOf(activity);
                ShadowActivity.PermissionsRequest permissions = shadow.getLastRequestedPermission();
                if (permissions != null && permissions != granted) {
                    granted = permissions;
                    System.out.println("[prompt] permissions " + Arrays.toString(permissions.requestedPermissions) + " -> allow");
                    shadowOf(app).grantPermissions(permissions.requestedPermissions);
                    int[] results = new int[permissions.requestedPermissions.length];
                    Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                    activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, results);
                }
                ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
                if (forResult != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(forResult.intent.getAction())) {
                    System.out.println("[prompt] draw over other apps -> allow");
                    ShadowSettings.setCanDrawOverlays(true);
                    shadow.receiveResult(forResult.intent, Activity.RESULT_OK, null);
                }
                Intent next = shadow.getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    activity = launch(next);
                }
            }
            RecyclerView list = activity.findViewById(app.getResources().getIdentifier("recyclerView", "id", app.getPackageName()));
            Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            printRows(list, 0);
            System.out.println("[user] scrolls to the end of the list");
            int shown = list.getAdapter().getItemCount();
            list.smoothScrollToPosition(shown - 1);
            Host.idle(3000);
            Host.waitUntil(() -> list.getAdapter().getItemCount() > shown);
            printRows(list, shown);
        } finally {
            server.stop();
        }
    }

    private Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        Host.idle(100);
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("[screen] " + activity.getLocalClassName() + ": " + title);
        System.out.println("  " + Host.texts(activity.getWindow().getDecorView()));
        return activity;
    }

    private void answerDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || dialog == answered || !dialog.isShowing()) {
            return;
        }
        answered = dialog;
        TextView message = dialog.findViewById(android.R.id.message);
        System.out.println("[dialog] " + (message == null ? "" : message.getText()));
        Button positive = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        List<String> prompts = Arrays.asList("Accept", "Allow");
        if (positive != null && prompts.contains(positive.getText().toString())) {
            System.out.println("[user] taps " + positive.getText());
            positive.performClick();
        } else {
            throw new AssertionError("the app stopped at a dialog");
        }
    }

    private void printRows(RecyclerView list, int from) {
        List<String> rows = Host.rows(list);
        for (int i = from; i < rows.size(); i++) {
            System.out.println("  row " + (i + 1) + ": " + rows.get(i));
        }
    }
}
