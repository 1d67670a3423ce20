/*
 * Robolectric tests of the main screen and the players it launches. Each test calls configure,
 * opens an activity, waits for its list to fill, then clicks views and checks the next started
 * activity or service intent. The two configure flags, features and ghost, change the drawer's
 * size, the list's content and whether search is offered. Players are checked by the URL their
 * WebView last loaded, both in the YoutubePlay activity and in the windows the two services add to
 * the shadowed window manager. Local rows are seeded through PlaylistDB and DownloadDB before the
 * screen under test reads them.
 */
package com.video.naruto.shippuden;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import com.video.naruto.R;
import com.video.naruto.shippuden.activity.*;
import com.video.naruto.shippuden.database.*;
import com.video.naruto.shippuden.services.*;
import com.video.naruto.shippuden.utils.Preference;
import com.video.naruto.shippuden.utils.SmartUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.Host.*;

public class MainPageTest extends AppTest {

    /**
     * Expected URL for local playlist 3 seeded with vidA then vidB: the first video is the
     * embedded one, the second goes in the playlist parameter, and autoplay is on. The activity
     * check and both service checks use it.
     */
    private static final String EMBED = "https://www.youtube.com/embed/vidA?autoplay=1&playlist=vidB";

    /**
     * configure runs before open so the page starts with the chosen setup. Each call reconfigures,
     * so a test can open pages under two setups.
     */
    private MainPage main(boolean features, boolean ghost) throws Exception {
        configure(features, ghost);
        return open(MainPage.class, new Intent());
    }

    /**
     * Rows load asynchronously, so this polls until an adapter exists with at least one item. It
     * then idles 100 ms so rows are bound before a test asks for view holders.
     */
    private RecyclerView list(MainPage page) {
        RecyclerView list = page.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        idle(100);
        return list;
    }

    /**
     * Compares class names because a started intent carries only a component name, not a Class.
     */
    private void assertOpened(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Playlists come 20 a page, the rest on scrolling; a tap opens one. */
    @Test
    public void playlistsPageOnScrollAndOpen() throws Exception {
        // The first page shows 20 of the 25 playlists.
        RecyclerView list = list(main(true, false));
        List<String> rows = rows(list);
        assertEquals(20, rows.size());
        assertEquals("Playlist 01 Ninja collection | 2", rows.get(0));
        // Scrolling to the last row of the first page asks for the next page. The 3000 ms idle
        // lets the smooth scroll finish before polling for more than 20 items.
        list.smoothScrollToPosition(19);
        idle(3000);
        waitUntil(() -> list.getAdapter().getItemCount() > 20);
        assertEquals("Playlist 25 Fire collection | 2", rows(list).get(24));
        // Scrolling to the end again loads nothing more, so the count stays at 25 once the list is
        // exhausted.
        list.smoothScrollToPosition(24);
        idle(3000);
        assertEquals(25, list.getAdapter().getItemCount());

        // Tapping row 24 passes that playlist's id and its name, without the " | 2" suffix, to
        // YoutubePlayList.
        list.findViewHolderForAdapterPosition(24).itemView.performClick();
        Intent next = nextActivity();
        assertOpened(YoutubePlayList.class, next);
        assertEquals("PLstandin25", next.getStringExtra("playlistId"));
        assertEquals("Playlist 25 Fire collection", next.getStringExtra("playlistName"));
    }

    /** Ghost mode lists main_video without search; the thumbnail plays with the chosen player. */
    @Test
    public void ghostVideosAndPlayerChoice() throws Exception {
        MainPage page = main(true, true);
        RecyclerView list = list(page);
        List<String> rows = rows(list);
        // Ghost mode gives exactly 5 rows, each with the duration before the title and channel.
        assertEquals(5, rows.size());
        assertEquals("1:22:23 | Ghost story part 1 | Stand-in Channel", rows.get(0));
        assertNull(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search));

        // A row has two click targets: content opens ViewVideo, and the thumbnail plays the video.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.content).performClick();
        assertOpened(ViewVideo.class, nextActivity());
        row.findViewById(R.id.thumb).performClick();
        Intent next = nextActivity();
        assertOpened(YoutubePlay.class, next);
        assertEquals("vidGhost001", next.getStringExtra("videoId"));
        // With the default preference the thumbnail opens YoutubePlay. Value 1 routes it to
        // VideoPlayServices, and value 2 routes it to MusicPlayerServices with showPopUp set.
        new Preference(app).setVideoPlayer(1);
        row.findViewById(R.id.thumb).performClick();
        assertEquals(VideoPlayServices.PLAY_VIDEO, shadowOf(app).getNextStartedService().getAction());
        new Preference(app).setVideoPlayer(2);
        row.findViewById(R.id.thumb).performClick();
        next = shadowOf(app).getNextStartedService();
        assertEquals(MusicPlayerServices.PLAY_VIDEO, next.getAction());
        assertTrue(next.getBooleanExtra("showPopUp", false));
    }

    /** Drawer entries open their screens, back toggles it, Exit stops downloads and players. */
    @Test
    public void drawerEntriesAndExit() throws Exception {
        // Without features the drawer has 5 entries, with features 9.
        assertEquals(5, ((NavigationView) main(false, false).findViewById(R.id.navigationView)).getMenu().size());
        MainPage page = main(true, false);
        Menu menu = ((NavigationView) page.findViewById(R.id.navigationView)).getMenu();
        assertEquals(9, menu.size());
        DrawerLayout drawer = page.findViewById(R.id.drawerLayout);
        // The first back press opens the closed drawer and the second closes it. settle runs
        // between presses so the slide completes before isDrawerOpen is read.
        page.onBackPressed();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        page.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // Menu ids 0 to 6 map in order to these screens, and id 8 is Exit. The loop depends on
        // that numbering.
        Class<?>[] screens = {Download.class, MainPlaylist.class, AddUrl.class, Favorite.class,
                History.class, Setting.class, Promote.class};
        for (int i = 0; i < screens.length; i++) {
            menu.performIdentifierAction(i, 0);
            assertOpened(screens[i], nextActivity());
        }

        // Seeds a download keyed "d" so Exit has one to stop. Exit must mark it DOWNLOAD_STOP,
        // then start the video close before the music stop, in that order.
        new DownloadDB(app).add("d", "v", "u", "t", "18", "mp4", "m", "c", "q", "f", "/tmp", false, 0, "");
        menu.performIdentifierAction(8, 0);
        assertEquals(DownloadServices.DOWNLOAD_STOP, new DownloadDB(app).state("d"));
        assertEquals(VideoPlayServices.CLOSE_VIDEO, shadowOf(app).getNextStartedService().getAction());
        assertEquals(MusicPlayerServices.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    /** Robolectric draws no frames: steps the drawer's slide. */
    private void settle(DrawerLayout drawer) {
        // Forty 20 ms steps give the drawer 800 ms of simulated time. Each step calls
        // computeScroll to advance the slide, since no frames drive it.
        for (int i = 0; i < 40; i++) {
            idle(20);
            drawer.computeScroll();
        }
    }

    /** The activity and both services load the embed page of a video or local playlist. */
    @Test
    public void playersLoadEmbedAndClose() {
        // A lone videoId yields an embed URL with only autoplay.
        YoutubePlay play = open(YoutubePlay.class, new Intent().putExtra("videoId", "vidStand001"));
        assertEquals("https://www.youtube.com/embed/vidStand001?autoplay=1",
                shadowOf((WebView) play.findViewById(R.id.webView)).getLastLoadedUrl());
        // Two entries in local playlist 3 produce the EMBED URL.
        new PlaylistDB(app).add(3, "vidA", "A", "", "PT1M");
        new PlaylistDB(app).add(3, "vidB", "B", "", "PT2M");
        play = open(YoutubePlay.class, new Intent().putExtra("playlist", 3));
        assertEquals(EMBED, shadowOf((WebView) play.findViewById(R.id.webView)).getLastLoadedUrl());

        playsAndCloses(VideoPlayServices.class, VideoPlayServices.PLAY_VIDEO, VideoPlayServices.CLOSE_VIDEO);
        playsAndCloses(MusicPlayerServices.class, MusicPlayerServices.PLAY_VIDEO, MusicPlayerServices.ACTION_STOP);
    }

    /**
     * Starts the service with a play intent for playlist 3 and showPopUp on. It expects exactly
     * one new window whose WebView loaded EMBED, and the stop action must remove that window.
     * Counting from the first count tolerates views already present.
     */
    private void playsAndCloses(Class<? extends Service> type, String play, String stop) {
        ServiceController<? extends Service> service = Robolectric.buildService(type,
                new Intent(app, type).setAction(play).putExtra("playlist", 3).putExtra("showPopUp", true));
        // create() alone runs no start command, so this first count excludes the play window.
        ShadowWindowManagerImpl windows = Shadow.extract(service.create().get().getSystemService(Context.WINDOW_SERVICE));
        int before = windows.getViews().size();
        service.startCommand(0, 1);
        assertEquals(before + 1, windows.getViews().size());
        assertEquals(EMBED, shadowOf((WebView) windows.getViews().get(before).findViewById(R.id.webView)).getLastLoadedUrl());
        // The same service instance gets a second start command, with the stop action and the next
        // startId.
        service.withIntent(new Intent(app, type).setAction(stop)).startCommand(0, 2);
        assertEquals(before, windows.getViews().size());
    }

    /** Saving (twice at once, then again) stores one type "1" row, which MainPlaylist lists. */
    @Test
    public void savedPlaylistListedOnce() throws Exception {
        configure(true, false);
        View save = open(YoutubePlayList.class, new Intent().putExtra("playlistId", "PLstandin04")
                .putExtra("playlistName", "Mine")).findViewById(R.id.save);
        // Two quick taps must still store a single row. Waiting for both toasts ensures both saves
        // have finished before the third tap, which must report that the playlist exists.
        save.performClick();
        save.performClick();
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        save.performClick();
        assertEquals(app.getString(R.string.youtube_playlist_exists), ShadowToast.getTextOfLatestToast());

        RecyclerView list = open(MainPlaylist.class, new Intent()).findViewById(R.id.recyclerView);
        idle(500);
        // MainPlaylist shows one row holding the saved name and playlist id.
        assertEquals("[Mine | 5 | PLstandin04]", rows(list).toString());
    }

    /** ISO 8601 durations become clocks, hours only when present. */
    @Test
    public void durationClock() {
        // Hours appear only when present, minutes are unpadded and seconds have two digits: PT45S
        // gives 0:45 and PT1H2M3S gives 1:02:03.
        SmartUtils utils = new SmartUtils(app);
        assertEquals("1:02:03", utils.duration("PT1H2M3S"));
        assertEquals("4:05", utils.duration("PT4M5S"));
        assertEquals("0:45", utils.duration("PT45S"));
    }
}
