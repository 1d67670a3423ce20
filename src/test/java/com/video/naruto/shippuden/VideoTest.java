/*
 * Robolectric tests of the video screens: adding a link, the details page, favourites, history,
 * local playlists and playlist playback. setUp configures features on and ghost off before each
 * test. Each test opens an activity, clicks views, and checks the started intent, the rows shown,
 * or rows stored in HistoryDB, PlaylistDB and MainPlayListDB. Expected rows are built from titles
 * in StandInServer's VIDEOS map and the channel title. Dialogs and popup menus are driven through
 * the current dialog and the shadowed window manager, with find locating views inside them.
 */
package com.video.naruto.shippuden;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.video.naruto.R;
import com.video.naruto.shippuden.activity.*;
import com.video.naruto.shippuden.activity.Playlist;
import com.video.naruto.shippuden.database.*;
import com.video.naruto.shippuden.services.*;
import com.video.naruto.shippuden.utils.Preference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import standin.Host;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.StandInServer.CHANNEL_ID;
import static standin.StandInServer.CHANNEL_TITLE;
import static standin.StandInServer.VIDEOS;

public class VideoTest extends AppTest {

    @Before
    public void setUp() throws Exception {
        configure(true, false);
    }

    /** Both link forms, by button and Go key, open ViewVideo; anything else is refused. */
    @Test
    public void addUrlLinks() {
        // Both the watch?v= form and the youtu.be form give the bare id, and the extra t parameter
        // is dropped.
        AddUrl a = open(AddUrl.class, null);
        EditText url = a.findViewById(R.id.editTextUrl);
        url.setText("https://www.youtube.com/watch?v=vidStand004&t=5");
        a.findViewById(R.id.buttonFeatch).performClick();
        assertEquals("vidStand004", nextActivity().getStringExtra("videoId"));
        url.setText("https://youtu.be/vidStand005");
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        Intent i = nextActivity();
        assertEquals(asList(ViewVideo.class.getName(), "vidStand005"), asList(i.getComponent().getClassName(), i.getStringExtra("videoId")));
        // Refused cases: a non-YouTube host, a YouTube path other than watch, watch without v, and
        // empty text. Each shows add_url_invalid and starts nothing. The toast is reset first so
        // an earlier toast cannot satisfy the check.
        for (String bad : new String[]{"http://a.com/watch?v=x", "https://youtube.com/feed?v=x", "https://www.youtube.com/watch", ""}) {
            ShadowToast.reset();
            url.setText(bad);
            a.findViewById(R.id.buttonFeatch).performClick();
            assertEquals(bad, app.getString(R.string.add_url_invalid), ShadowToast.getTextOfLatestToast());
            assertNull(nextActivity());
        }
    }

    /** ViewVideo shows the details, records history, opens the channel and YouTube. */
    @Test
    public void viewVideo() {
        ViewVideo v = watch("vidStand001");
        standin.StandInServer.Video x = VIDEOS.get("vidStand001");
        // Title and description come from VIDEOS, and the duration shows as 1:02:03.
        assertEquals(asList(x.title, CHANNEL_TITLE, "1:02:03", x.description),
                asList(text(v, R.id.title), text(v, R.id.channel), text(v, R.id.duration), text(v, R.id.description)));
        // Opening the page alone records it as the newest history entry.
        assertEquals("vidStand001", new HistoryDB(app).list().get(0).get("videoId"));
        v.findViewById(R.id.channel).performClick();
        Intent c = nextActivity();
        assertEquals(asList(ViewChannel.class.getName(), CHANNEL_ID, CHANNEL_TITLE), asList(
                c.getComponent().getClassName(), c.getStringExtra("channelId"), c.getStringExtra("channelTitle")));
        v.findViewById(R.id.youtube).performClick();
        Intent y = nextActivity();
        // The YouTube button sends ACTION_VIEW with the watch URL.
        assertEquals(asList(Intent.ACTION_VIEW, "https://www.youtube.com/watch?v=vidStand001"), asList(y.getAction(), y.getDataString()));
    }

    /** Favourite on lists the video in Favorite (a tap opens it); off removes it. */
    @Test
    public void favoriteOnOff() {
        ViewVideo v = watch("vidStand002");
        // The favourite button toggles: the first tap adds and the second removes. Favorite is
        // reopened so its list reflects the removal.
        v.findViewById(R.id.favorite).performClick();
        RecyclerView list = open(Favorite.class, null).findViewById(R.id.recyclerView);
        assertEquals(asList(row("vidStand002", "4:05")), Host.rows(list));
        list.getChildAt(0).performClick();
        assertEquals("vidStand002", nextActivity().getStringExtra("videoId"));
        v.findViewById(R.id.favorite).performClick();
        assertTrue(Host.rows(open(Favorite.class, null).findViewById(R.id.recyclerView)).isEmpty());
    }

    /** History: newest first, no repeats; clear empties the list and the table. */
    @Test
    public void historyOrder() {
        // Watching 001, 002, then 001 gives two rows with 001 first, so a repeat moves the entry
        // to the front instead of adding one.
        watch("vidStand001");
        watch("vidStand002");
        watch("vidStand001");
        History h = open(History.class, null);
        RecyclerView list = h.findViewById(R.id.recyclerView);
        assertEquals(asList(row("vidStand001", "1:02:03"), row("vidStand002", "4:05")), Host.rows(list));
        h.findViewById(R.id.clear).performClick();
        assertTrue(Host.rows(list).isEmpty());
        assertTrue(new HistoryDB(app).list().isEmpty());
    }

    /** A local playlist is made, filled from ViewVideo, renamed, opened and deleted. */
    @Test
    public void localPlaylist() {
        MainPlaylist m = open(MainPlaylist.class, null);
        m.findViewById(R.id.addPlaylist).performClick();
        // -1 is BUTTON_POSITIVE. Confirming with an empty title is refused with a toast and makes
        // no playlist, and rename then fills the dialog's text field.
        dialog().getButton(-1).performClick();
        assertEquals(app.getString(R.string.playlist_title_empty), ShadowToast.getTextOfLatestToast());
        rename("Mix");
        RecyclerView list = m.findViewById(R.id.recyclerView);
        assertEquals(asList("Mix | 0"), Host.rows(list));
        // Each video is added by choosing entry 0 in the list dialog, the only playlist, Mix.
        for (String id : new String[]{"vidStand001", "vidStand002"}) {
            watch(id).findViewById(R.id.addPlaylist).performClick();
            dialog().getListView().performItemClick(null, 0, 0);
        }
        list = open(MainPlaylist.class, null).findViewById(R.id.recyclerView);
        assertEquals(asList("Mix | 2"), Host.rows(list));
        // Popup entry 0 renames the playlist and entry 1 deletes it.
        menu(list, 0);
        rename("Songs");
        assertEquals(asList("Songs | 2"), Host.rows(list));
        list.getChildAt(0).performClick();
        Intent p = nextActivity();
        assertEquals(Playlist.class.getName(), p.getComponent().getClassName());
        int id = p.getIntExtra("playlistId", 0);
        // A row in playlist id+1 shows that delete removes only the deleted playlist's entries:
        // count(id) drops to 0 while count(id+1) stays 1.
        new PlaylistDB(app).add(id + 1, "x", "", "", "");
        menu(list, 1);
        assertTrue(Host.rows(list).isEmpty());
        assertEquals(asList(0, 1), asList(new PlaylistDB(app).count(id), new PlaylistDB(app).count(id + 1)));
    }

    /** Playlist lists in added order, no repeats; plays with the chosen player or as audio. */
    @Test
    public void playlistPlays() {
        // add returns the new row id, which serves as the playlist id.
        int id = (int) new MainPlayListDB(app).add("2", "", 0, "Mix", "");
        // 003 is added twice, yet the screen lists it once, at its first position.
        for (String v : new String[]{"vidStand003", "vidStand001", "vidStand003"}) {
            new PlaylistDB(app).add(id, v, v, "", "PT45S");
        }
        Playlist p = open(Playlist.class, new Intent(app, Playlist.class).putExtra("playlistId", id).putExtra("playlistName", "Mix"));
        assertEquals("Mix", ((Toolbar) p.findViewById(R.id.toolbar)).getTitle());
        assertEquals(asList("vidStand003 | 0:45", "vidStand001 | 0:45"), Host.rows(p.findViewById(R.id.recyclerView)));
        // The default player opens YoutubePlay and player 1 starts VideoPlayServices. The audio
        // button starts MusicPlayerServices with showPopUp set.
        p.findViewById(R.id.play).performClick();
        Intent play = nextActivity();
        assertEquals(asList(YoutubePlay.class.getName(), id), asList(play.getComponent().getClassName(), play.getIntExtra("playlist", 0)));
        new Preference(app).setVideoPlayer(1);
        p.findViewById(R.id.play).performClick();
        started(VideoPlayServices.class, id);
        p.findViewById(R.id.playAudio).performClick();
        assertTrue(started(MusicPlayerServices.class, id).getBooleanExtra("showPopUp", false));
    }

    /**
     * Details load asynchronously, so this polls until the title is filled.
     */
    private ViewVideo watch(String id) {
        ViewVideo v = open(ViewVideo.class, new Intent(app, ViewVideo.class).putExtra("videoId", id));
        Host.waitUntil(() -> text(v, R.id.title).length() > 0);
        return v;
    }

    /**
     * Takes the next started service and checks its class and playlist extra. 0 stands in for a
     * missing extra.
     */
    private Intent started(Class<?> service, int playlist) {
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(asList(service.getName(), playlist), asList(i.getComponent().getClassName(), i.getIntExtra("playlist", 0)));
        return i;
    }

    /**
     * Fills the first EditText found in the current dialog, then presses its positive button.
     */
    private void rename(String title) {
        find(dialog().getWindow().getDecorView(), EditText.class).setText(title);
        dialog().getButton(-1).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String row(String id, String duration) {
        return VIDEOS.get(id).title + " | " + CHANNEL_TITLE + " | " + duration;
    }

    /**
     * Opens the overflow menu of the first row. The popup is taken as the newest window view, and
     * its ListView is clicked at the given position. The idle lets the row lay out first.
     */
    private static void menu(RecyclerView list, int position) {
        Host.idle(20);
        list.getChildAt(0).findViewById(R.id.more).performClick();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(((Activity) list.getContext()).getWindowManager())).getViews();
        find(views.get(views.size() - 1), ListView.class).performItemClick(null, position, 0);
    }

    /**
     * Depth-first search that returns the view itself if it has the type, otherwise the first
     * match among descendants in child order, or null.
     */
    private static <T> T find(View v, Class<T> type) {
        T found = type.isInstance(v) ? type.cast(v) : null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found = find(((ViewGroup) v).getChildAt(i), type);
        }
        return found;
    }
}
