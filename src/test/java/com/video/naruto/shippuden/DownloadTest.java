/*
 * Drives the download, share, setting and promote screens against StandInServer, saving into a
 * TemporaryFolder. run builds DownloadServices directly, either from the intent a screen just
 * started or from a DOWNLOAD_START intent for a row made by add. Host.waitUntil then polls the
 * state text or the database. Dialog views are found through the latest shown dialog. List items
 * are clicked by binding a fresh view holder for a position.
 */
package com.video.naruto.shippuden;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.video.naruto.R;
import com.video.naruto.shippuden.activity.*;
import com.video.naruto.shippuden.database.DownloadDB;
import com.video.naruto.shippuden.services.DownloadServices;
import com.video.naruto.shippuden.utils.*;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;

import standin.Host;
import standin.StandInServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends AppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DownloadDB db;
    private String finish;
    private String dir;

    @Before
    public void folder() throws Exception {
        // Each test starts with features on, ghost off, and a fresh temporary folder stored as a
        // plain save path.
        configure(true, false);
        dir = tmp.getRoot().getPath();
        new Preference(app).updateSavePath(dir, false);
        db = new DownloadDB(app);
        finish = app.getString(R.string.download_state_finish);
    }

    private RecyclerView menu(int action) {
        ViewVideo a = open(ViewVideo.class, new Intent().putExtra("videoId", "vidStand001"));
        // The action buttons are clicked only after the video's title has loaded.
        Host.waitUntil(() -> ((TextView) a.findViewById(R.id.title)).length() > 0);
        a.findViewById(action).performClick();
        Host.waitUntil(() -> shown(R.id.recyclerView) != null);
        return shown(R.id.recyclerView);
    }

    private <T extends View> T shown(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog is up or it has been dismissed, which lets a test wait for a
        // dialog to close.
        return d != null && d.isShowing() ? d.findViewById(id) : null;
    }

    private String state() {
        return this.<TextView>shown(R.id.state).getText().toString();
    }

    private void tap(RecyclerView list, int i, int id) {
        // Uses a holder created and bound here rather than one the RecyclerView laid out, so any
        // position can be clicked.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, i);
        holder.itemView.findViewById(id).performClick();
    }

    private void run(String dlid) {
        // With null, takes the service intent the screen just started from the shadow queue;
        // otherwise builds a start command for the given record.
        Intent start = dlid == null ? shadowOf(app).getNextStartedService() : new Intent(app, DownloadServices.class)
                .setAction(DownloadServices.DOWNLOAD_START).putExtra("dlid", dlid);
        Robolectric.buildService(DownloadServices.class, start).create().startCommand(0, 1);
    }

    private void add(String dlid, String media) {
        // The media URL points at the server's /media path, and the record saves as dlid.mp4 in
        // the test folder with isUri false.
        db.add(dlid, "v", app.getString(R.string.googleapis_url) + "/media/" + media, dlid, "18", "mp4",
                "video/mp4", "", "", dlid + ".mp4", dir, false, 0L, "");
    }

    private Uri shared() {
        // The share chooser wraps the real intent in EXTRA_INTENT, and that intent's EXTRA_STREAM
        // is the file's URI.
        return nextActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** Both formats download with the stand-in's bytes; a stored one only reopens its progress. */
    @Test
    public void downloadsBothFormats() throws Exception {
        YtUtils yt = new YtUtils(app);
        // Round 0 taps format 18 at row 0 and round 1 taps format 140 at row 1; each round the
        // menu must list both formats.
        for (int i = 0; i < 2; i++) {
            RecyclerView list = menu(R.id.download);
            assertEquals(Arrays.asList("18 " + yt.itag("18") + "\n", "140 " + yt.itag("140") + "\n"), Host.rows(list));
            String itag = i == 0 ? "18" : "140";
            tap(list, i, R.id.cardView);
            run(null);
            Host.waitUntil(() -> finish.equals(state()));
            File file = new File(dir, db.data("vidStand001_" + itag).get("filename"));
            // The saved bytes must equal what StandInServer serves for that video and format.
            assertArrayEquals(StandInServer.media("vidStand001", itag), Files.readAllBytes(file.toPath()));
        }
        tap(menu(R.id.download), 0, R.id.cardView);
        // Row 0 is already finished, so the tap only shows its state and starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(finish, state());
    }

    /** An unfinished format is downloaded, then shared. */
    @Test
    public void sharesThroughTheFileProvider() {
        tap(menu(R.id.share), 1, R.id.cardView);
        run(null);
        // Waits for the state dialog to close before reading the share intent.
        Host.waitUntil(() -> shown(R.id.state) == null);
        assertEquals("com.video.naruto.fileProvider", shared().getAuthority());
        tap(menu(R.id.share), 1, R.id.cardView);
        assertNull(shadowOf(app).getNextStartedService());
        // The second share of the now stored format still gives a content URI and starts no
        // download.
        assertEquals("content", shared().getScheme());
    }

    /** Download's rows follow the broadcasts; a finished one shares. */
    @Test
    public void downloadScreen() {
        add("one", "vidStand005/140");
        add("two", "vidStand005/18");
        ActivityController<Download> c = Robolectric.buildActivity(Download.class).setup();
        RecyclerView list = c.get().findViewById(R.id.recyclerView);
        String wait = app.getString(R.string.download_state_wait);
        // Rows appear in reverse order of insertion, and both are waiting before any service runs.
        assertEquals(Arrays.asList("two | " + wait, "one | " + wait), Host.rows(list));
        run("one");
        // The open activity updates row 1 to finished from the service's broadcast.
        Host.waitUntil(() -> Host.rows(list).get(1).equals("one | " + finish));
        tap(list, 1, R.id.cardView);
        assertEquals("content", shared().getScheme());
        // One receiver while the screen is open and none after destroy shows that it unregisters
        // on destroy.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        c.destroy();
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
    }

    /** Setting refuses an unwritable folder, opens the tree picker and the help, and stores the player choice. */
    @Test
    public void setting() throws Exception {
        Setting s = open(Setting.class, null);
        assertEquals(dir, ((TextView) s.findViewById(R.id.saveFolder)).getText().toString());
        // A path under a regular file can be neither an existing folder nor created, so it is
        // refused and the toast names it.
        String bad = tmp.newFile("plain").getPath() + "/sub";
        String good = tmp.newFolder("movies").getPath();
        for (String path : new String[]{bad, good}) {
            shadowOf(s).callOnActivityResult(0, DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED,
                    new Intent().putExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR, path));
        }
        assertEquals(app.getString(R.string.setting_writable_failed, bad), ShadowToast.getTextOfLatestToast());
        assertEquals(good, new Preference(app).getSavePath());
        s.findViewById(R.id.buttonChange).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(s).getNextStartedActivityForResult().intent.getAction());
        s.findViewById(R.id.buttonHelp).performClick();
        assertTrue(Host.texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.saf_text)));
        int[] radios = {R.id.videoActivity, R.id.audioPopUp, R.id.videoPopUp};
        for (int i = 0; i < 3; i++) {
            s.findViewById(radios[i]).performClick();
            // The expected codes follow getVideoPlayer: activity 0, audio popup 3 - 1 = 2, video
            // popup 3 - 2 = 1.
            assertEquals(i == 0 ? 0 : 3 - i, new Preference(app).getVideoPlayer());
        }
    }

    /** Promote lists the config server's entries; a tap opens the link. */
    @Test
    public void promote() {
        RecyclerView list = open(Promote.class, null).findViewById(R.id.recyclerView);
        Host.waitUntil(() -> list.getAdapter() != null);
        assertEquals("Stand-in app 3 | Promoted entry 3 of the stand-in server.", Host.rows(list).get(2));
        tap(list, 1, R.id.cardView);
        // filterEquals compares action and data, not extras.
        assertTrue(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/app2")).filterEquals(nextActivity()));
    }

    /** A download ends finished, failed on a 404, or stopped by stopList. */
    @Test
    public void downloadStates() throws Exception {
        add("ok", "vidStand005/140");
        add("missing", "unknown/18");
        run("ok");
        run("missing");
        // The unknown media answers 404 and ends failed, while ok finishes.
        Host.waitUntil(() -> "failed".equals(db.state("missing")) && "finish".equals(db.state("ok")));
        add("waiting", "vidStand005/18");
        add("running", "vidStand005/18");
        File pipe = new File(dir, "running.mp4");
        // A named pipe at the running record's target file makes the download's writes block until
        // this test reads. This needs a host with mkfifo.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        run("running");
        // The stored size of 200000 shows that the service has reached the transfer of this
        // record.
        Host.waitUntil(() -> "200000".equals(db.data("running").get("size")));
        int got = 0;
        try (InputStream in = new FileInputStream(pipe)) {
            // stopList is called only once the pipe has a reader, while the service is
            // mid-transfer.
            db.stopList();
            // Drains until the writer closes. Getting fewer than the 200000 bytes shows that the
            // stop cut the transfer short.
            for (int n; (n = in.read(new byte[8192])) > 0; ) {
                got += n;
            }
        }
        assertTrue(got < 200000);
        // The waiting row, never run, is also set to stop, and ok's stored size is 50000.
        assertEquals(Arrays.asList("finish", "50000", "failed", "stop", "stop"), Arrays.asList(db.state("ok"),
                db.data("ok").get("size"), db.state("missing"), db.state("waiting"), db.state("running")));
    }

    /** A document-tree folder maps to its path on the primary storage. */
    @Test
    public void realPathOfTreeUri() {
        // The tree id "primary" maps to external storage, and its decoded folder part becomes a
        // subfolder.
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/Movies/a.mp4", new FileUtils(app)
                .getRealPath("content://com.android.externalstorage.documents/tree/primary%3AMovies", "a.mp4"));
    }
}
