/*
 * Shared base for the screens below. It builds the common helpers in onCreate, sets up the toolbar
 * search box with a suggestion dropdown, opens the Search screen for a chosen query, passes
 * resume, pause and destroy on to adSakti, and offers an exit that stops both playback services
 * before ending the process. While the typed text is shorter than three characters the dropdown
 * shows the cursor from searchQuery.matrixCursor(); from three characters on it shows rows parsed
 * from a remote JSON request. onCreateOptionsMenu reads preference, searchQuery, widthPixels and
 * isDark, so super.onCreate must run first and setDark before the menu is built.
 */
package com.video.naruto.shippuden.activity;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.video.naruto.R;
import com.video.naruto.shippuden.adapter.SuggestionAdapter;
import com.video.naruto.shippuden.ads.AdSakti;
import com.video.naruto.shippuden.database.SearchQuery;
import com.video.naruto.shippuden.network.NetInterceptor;
import com.video.naruto.shippuden.network.NetInterface;
import com.video.naruto.shippuden.network.NetUtils;
import com.video.naruto.shippuden.services.MusicPlayerServices;
import com.video.naruto.shippuden.services.VideoPlayServices;
import com.video.naruto.shippuden.utils.Preference;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ActivityHeader extends AppCompatActivity {

    public AdSakti adSakti;

    //Flag
    private boolean isSearch = false;
    private boolean isDark = false;

    //Search
    private int widthPixels;
    private SearchQuery searchQuery;
    /**
     * Column layout of the cursors built from remote results: a row index, the suggestion text and
     * an icon value. SuggestionAdapter is told to bind only SUGGEST_COLUMN_TEXT_1 to R.id.title.
     */
    private static final String[] columnNames = {
            BaseColumns._ID,                            //Int
            SearchManager.SUGGEST_COLUMN_TEXT_1,        //String
            SearchManager.SUGGEST_COLUMN_ICON_1};       //String

    //Preference
    private Preference preference;

    //NetUtils
    private NetUtils netUtils;

    //Activity Context
    private Context context;

    private SearchView searchView;

    static {
        // Lets AppCompat load vector drawables referenced from resources; the static block sets it
        // once per process, before any instance inflates views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        adSakti = new AdSakti(this);
        netUtils = new NetUtils(this);
        searchQuery = new SearchQuery(this);
        // Screen width read once here; the layout listener in onCreateOptionsMenu stretches the
        // dropdown to this width.
        widthPixels = getResources().getDisplayMetrics().widthPixels;
        preference = new Preference(this);
    }

    /**
     * When set, goToSearch finishes this screen after starting Search, so the new Search screen
     * replaces it instead of stacking on it.
     */
    public void setIsSearch(){
        isSearch = true;
    }

    /**
     * Must be called before onCreateOptionsMenu runs, because isDark is read only there: for the
     * dropdown colour and for SuggestionAdapter.
     */
    public void setDark(){
        isDark = true;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When preference.isGhost() is true no menu is inflated and searchView is never assigned,
        // so all the search listeners below exist only in the other case.
        if(!preference.isGhost()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_toolbar, menu);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            final MenuItem menuItem = menu.findItem(R.id.search);
            searchView = (SearchView) menuItem.getActionView();
            if (searchManager != null) {
                // Links the box to this activity's searchable configuration; skipped if the system
                // returns no SearchManager.
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            }
            // Starts with a null cursor; onQueryTextChange later swaps in either the searchQuery
            // cursor or one built from the remote response.
            searchView.setSuggestionsAdapter(new SuggestionAdapter(this,
                    R.layout.adapter_suggestion, null,
                    new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1},
                    new int[]{R.id.title}, 1, isDark));
            final SearchView.SearchAutoComplete autoCompleteTextView = searchView.findViewById(R.id.search_src_text);
            if (autoCompleteTextView != null) {
                // ARGB colours sharing alpha 0xdd: a light one when isDark is set, a dark grey
                // otherwise.
                int color = isDark ? 0xddffffff : 0xdd424242;
                autoCompleteTextView.setDropDownBackgroundDrawable(new ColorDrawable(color));
                autoCompleteTextView.setThreshold(0);
                // The dropdown is placed against this anchor view; each time the anchor lays out,
                // the dropdown width is reset to the full screen width.
                View dropdownAnchor = searchView.findViewById(autoCompleteTextView.getDropDownAnchor());
                if (dropdownAnchor != null) {
                    dropdownAnchor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v,
                                                   int left, int top, int right, int bottom,
                                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            autoCompleteTextView.setDropDownWidth(widthPixels);
                        }
                    });
                }
            }
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public boolean onSuggestionSelect(int i) {
                    // Reads the text column of the row at position i in whichever cursor the
                    // adapter holds at that moment.
                    Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(i);
                    @SuppressLint("Range") String query = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                    // Collapses the search box before the Search screen opens.
                    menuItem.collapseActionView();
                    goToSearch(query);
                    return true;
                }

                @Override
                public boolean onSuggestionClick(int i) {
                    // Clicks and keyboard selection take the same path.
                    return onSuggestionSelect(i);
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Spaces are removed only for the length check; the submitted text keeps them.
                    // Example: "a b" becomes "ab", length 2, so nothing happens; "ab c" gives 3
                    // and opens Search with "ab c". Returning true in both cases stops
                    // SearchView's own submit handling.
                    String checkQuery = s.replace(" ", "");
                    if (checkQuery.length() > 2) {
                        menuItem.collapseActionView();
                        goToSearch(s);
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Unlike submit, this count includes spaces: "a b" has length 3 and starts a
                    // remote request.
                    if (s.length() >= 3) {
                        searchSuggestion(s);
                    } else {
                        searchView.getSuggestionsAdapter().swapCursor(searchQuery.matrixCursor());
                    }
                    return true;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Records the query with searchQuery.add, then opens Search with it under the "query" extra.
     */
    private void goToSearch(String query){
        searchQuery.add(query);
        Intent intentSearch = new Intent(context, Search.class);
        intentSearch.putExtra("query",query);
        startActivity(intentSearch);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        // Only when setIsSearch was called is this screen closed behind the new one.
        if(isSearch) {
            finish();
        }
    }

    /**
     * Each change of three or more characters starts its own request with a new client. Answers
     * can arrive in any order; only one for the text still in the field fills the list.
     */
    private void searchSuggestion(String query) {
        // Uri.encode makes the typed text safe as the q parameter. Example: "rock band" is sent as
        // q=rock%20band.
        String apiUrl = "http://suggestqueries.google.com/complete/search?hl=en&ds=yt&client=youtube&hjson=t&cp=1&format=5&alt=json&q="+Uri.encode(query);
        // Header map from netUtils with a User-Agent added; it is handed to a NetInterceptor on a
        // client builder made fresh for this call.
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit("http://suggestqueries.google.com", httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.googleapis(apiUrl);
        call.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                if (!query.equals(searchView.getQuery().toString())) {
                    return;
                }
                try {
                    final MatrixCursor cursor = new MatrixCursor(columnNames);
                    String body = netUtils.getBody(response);
                    if(body != null && !body.isEmpty()) {
                        JSONArray jarr = new JSONArray(body);
                        // Expects a three-element array whose element 1 is a list of two-element
                        // pairs; any other shape leaves the cursor empty. Example: ["ab",
                        // [["abc",0],["abd",0]], {}] yields rows (0,"abc","default") and
                        // (1,"abd","default").
                        if (jarr.length() == 3) {
                            JSONArray jarrq = jarr.getJSONArray(1);
                            if (jarrq.length() > 0) {
                                for (int i = 0; i < jarrq.length(); i++) {
                                    JSONArray jsonA = jarrq.getJSONArray(i);
                                    if (jsonA.length() == 2) {
                                        String qr = jsonA.getString(0);
                                        // The _ID is the position in the response list, so a
                                        // skipped pair leaves a gap in the IDs; "default" fills
                                        // the icon column.
                                        Object[] row = {
                                                i,
                                                qr,
                                                "default",
                                        };
                                        cursor.addRow(row);
                                    }
                                }
                            }
                        }
                    }
                    // An empty result leaves the previous suggestions in place instead of clearing
                    // them.
                    if (cursor.getCount() > 0) {
                        searchView.getSuggestionsAdapter().swapCursor(cursor);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // This matches the app's own R.id.home, not android.R.id.home; the subclasses below handle
        // android.R.id.home themselves and pass other ids up to here.
        switch (id){
            case R.id.home:
                Intent intent = new Intent(context, MainPage.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_down, R.anim.slide_up);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // adSakti gets each lifecycle event before the framework call; onPause and onDestroy
        // follow the same order.
        adSakti.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        adSakti.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        adSakti.onDestroy();
        super.onDestroy();
    }

    /**
     * Sends the stop actions to both playback services, then waits 1500 ms on a Handler before
     * fullExit, giving the services time to act on them before the process is ended.
     */
    public void exit(){
        Intent stopVideo = new Intent(this, VideoPlayServices.class);
        stopVideo.setAction(VideoPlayServices.CLOSE_VIDEO);
        startService(stopVideo);
        Intent stopAudio = new Intent(this, MusicPlayerServices.class);
        stopAudio.setAction(MusicPlayerServices.ACTION_STOP);
        startService(stopAudio);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                fullExit();
            }
        };
        new Handler().postDelayed(runnable, 1500);
    }

    /**
     * Brings up the home screen in a new cleared task first, then finishes this activity and every
     * activity below it in its affinity, and finally kills the process.
     */
    private void fullExit(){
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(homeIntent);
        finish();
        finishAffinity();
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

}
