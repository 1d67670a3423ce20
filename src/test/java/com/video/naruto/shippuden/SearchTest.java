/*
 * Robolectric tests of search and channel browsing against StandInServer. Each test opens Search
 * or ViewChannel after configure, reaches the toolbar's SearchView by expanding its menu item, and
 * checks the started intent or a RecyclerView's rows. Submitted queries open a fresh Search and
 * are kept as history, which the suggestions cursor lists for short text. Longer text brings
 * suggestions from the server instead. Result lists load asynchronously in pages of 20, so tests
 * poll with Host.waitUntil before reading rows.
 */
package com.video.naruto.shippuden;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;

import com.video.naruto.R;
import com.video.naruto.shippuden.activity.Search;
import com.video.naruto.shippuden.activity.ViewChannel;
import com.video.naruto.shippuden.activity.ViewVideo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Host;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SearchTest extends AppTest {

    /**
     * The "query" extra is both what Search looks up and the toolbar title it shows.
     */
    private Search search(String query) throws Exception {
        configure(true, false);
        return open(Search.class, new Intent(app, Search.class).putExtra("query", query));
    }

    /**
     * Expands the search item, as a user tap would, before returning its SearchView.
     */
    private SearchView searchView(Activity activity) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    /**
     * Reads SUGGEST_COLUMN_TEXT_1 from each row of the adapter's current cursor. A null cursor
     * yields an empty list.
     */
    private List<String> suggestions(SearchView view) {
        List<String> out = new ArrayList<>();
        Cursor cursor = view.getSuggestionsAdapter().getCursor();
        for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
            out.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        return out;
    }

    /**
     * Submits the text as a user would. Returns the next activity as "class:query", or null when
     * the submit started nothing.
     */
    private String submit(SearchView view, String text) {
        view.setQuery(text, true);
        Intent next = nextActivity();
        return next == null ? null : next.getComponent().getClassName() + ":" + next.getStringExtra("query");
    }

    /** Submits of more than two characters without spaces open Search and are stored; short text lists them newest first. */
    @Test
    public void submitStoresHistoryShownForShortText() throws Exception {
        Search screen = search("first");
        SearchView view = searchView(screen);
        // A valid submit starts a new Search and finishes the current one.
        assertEquals(Search.class.getName() + ":leaf battle", submit(view, "leaf battle"));
        assertTrue(screen.isFinishing());
        // Spaces are not counted: "a b" has two characters and is refused, while "ab c" has three
        // and is accepted.
        assertNull(submit(view, "a b"));
        assertEquals(Search.class.getName() + ":ab c", submit(view, "ab c"));
        // Resubmitting "leaf battle" moves it to the front rather than adding a second entry.
        assertEquals(Search.class.getName() + ":leaf battle", submit(view, "leaf battle"));
        // "ab" is too short for live suggestions, so history shows. It is unfiltered, since "leaf
        // battle" appears though it lacks "ab".
        view.setQuery("ab", false);
        assertEquals(Arrays.asList("leaf battle", "ab c"), suggestions(view));
    }

    /** From three characters the stand-in's suggestions fill the dropdown; a tap on one searches it. */
    @Test
    public void liveSuggestionsOpenSearch() throws Exception {
        final SearchView view = searchView(search("first"));
        // Five characters pass the three-character threshold, so server suggestions arrive
        // asynchronously and are polled for.
        view.setQuery("ninja", false);
        Host.waitUntil(() -> !suggestions(view).isEmpty());
        List<String> shown = suggestions(view);
        assertEquals("ninja training episode 1", shown.get(0));
        AutoCompleteTextView text = view.findViewById(R.id.search_src_text);
        // Calls the dropdown's click listener for position 1 directly, without the popup. The
        // search started must be for that row's text.
        text.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals(shown.get(1), nextActivity().getStringExtra("query"));
    }

    /** Search lists the matching videos with channel and duration under the query as title; a tap opens ViewVideo. */
    @Test
    public void searchShowsResultsAndOpensVideo() throws Exception {
        Search screen = search("ninja training");
        final RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The server returns three matches for "ninja training": episodes 1, 21 and 41.
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("ninja training", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList(
                "1:02:03 | Ninja training episode 1 | " + StandInServer.CHANNEL_TITLE,
                "0:51 | Ninja training episode 21 | " + StandInServer.CHANNEL_TITLE,
                "17:18 | Ninja training episode 41 | " + StandInServer.CHANNEL_TITLE), Host.rows(list));
        // The idle lets rows lay out so getChildAt(1) is the second row, episode 21, whose id is
        // expected next.
        Host.idle(100);
        list.getChildAt(1).performClick();
        Intent next = nextActivity();
        assertEquals(ViewVideo.class.getName(), next.getComponent().getClassName());
        assertEquals("vidStand021", next.getStringExtra("videoId"));
    }

    /** Scrolled to the end, a long result list loads its next page. */
    @Test
    public void scrollLoadsNextPage() throws Exception {
        final RecyclerView list = search("episode").findViewById(R.id.recyclerView);
        // "episode" matches more than one page: 20 rows come first, and scrolling to row 19 brings
        // 20 more, which begin with episode 21.
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 20);
        list.smoothScrollToPosition(19);
        Host.idle(3000);
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 40);
        assertTrue(Host.rows(list).get(20).contains("Ninja training episode 21"));
    }

    /** The channel screen has a Video and a Playlist tab listing the channel's videos and playlists; tabs and pages follow each other. */
    @Test
    public void channelTabsListVideosAndPlaylists() throws Exception {
        configure(true, false);
        ViewChannel screen = open(ViewChannel.class, new Intent(app, ViewChannel.class)
                .putExtra("channelId", StandInServer.CHANNEL_ID).putExtra("channelTitle", StandInServer.CHANNEL_TITLE));
        assertEquals(StandInServer.CHANNEL_TITLE, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        ViewPager pager = screen.findViewById(R.id.viewPager);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Video", tabs.getTabAt(0).getText());
        assertEquals("Playlist", tabs.getTabAt(1).getText());
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        // Both pages are reached through the adapter's getItem and their views. Their lists load
        // concurrently, so one wait covers both first pages.
        final RecyclerView videos = pages.getItem(0).getView().findViewById(R.id.recyclerView);
        final RecyclerView playlists = pages.getItem(1).getView().findViewById(R.id.recyclerView);
        Host.waitUntil(() -> videos.getAdapter().getItemCount() == 20 && playlists.getAdapter().getItemCount() == 20);
        assertTrue(Host.rows(videos).get(0).contains("Ninja training episode 1 | " + StandInServer.CHANNEL_TITLE));
        assertEquals("Playlist 01 Ninja collection | 2", Host.rows(playlists).get(0));
        // Pager and tabs are linked both ways: paging selects the tab, and selecting a tab moves
        // the pager.
        pager.setCurrentItem(1);
        assertEquals(1, tabs.getSelectedTabPosition());
        tabs.getTabAt(0).select();
        assertEquals(0, pager.getCurrentItem());
    }
}
