/*
 * Shows one channel as swipeable tabs, one FragmentSearch per entry of the channel_tab string
 * array, each given the channelId from the launching intent and its own tab name. When offline it
 * shows only DialogOffline, whose onExit callback calls exit(), and builds nothing else. The
 * ViewPager and TabLayout are linked both ways: page swipes move the tab indicator and tab taps
 * move the pager. Back and the up button first try adSakti.showInterstitial and finish only when
 * it returns false.
 */
package com.video.naruto.shippuden.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.video.naruto.R;
import com.video.naruto.shippuden.adapter.AdapterPage;
import com.video.naruto.shippuden.dialog.DialogOffline;
import com.video.naruto.shippuden.fragment.FragmentSearch;
import com.video.naruto.shippuden.network.NetUtils;
import com.video.naruto.shippuden.utils.TabUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class ViewChannel extends ActivityHeader {
  /**
   * Kept as a field so the tab listener can switch pages.
   */
  private ViewPager viewPager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.view_channel);
    Resources resources = getResources();

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }

    LinearLayout adView = findViewById(R.id.adView);
    viewPager = findViewById(R.id.viewPager);
    TabLayout tabLayout = findViewById(R.id.tabLayout);

    NetUtils netUtils = new NetUtils(this);
    TabUtil tabUtil = new TabUtil(this);
    DialogOffline dialogOffline = new DialogOffline(this, new DialogOffline.OfflineListener() {
      @Override
      public void onExit() {
        exit();
      }
    });

    if (!netUtils.isOnline()) {
      dialogOffline.show();
    } else {
      // Banner and interstitial setup happen only when online; getInterstitial is called here,
      // before the back and up handlers call showInterstitial.
      adSakti.smartBanner(adView);
      adSakti.getInterstitial();
      Intent intent = getIntent();
      String channelId = intent.getStringExtra("channelId");
      String channelTitle = intent.getStringExtra("channelTitle");
      setTitle(channelTitle);

      ArrayList<Fragment> listFragment = new ArrayList<>();

      String[] tabs = resources.getStringArray(R.array.channel_tab);
      // Each tab gets its own Bundle with the shared channelId and its own type; for example, an
      // entry "abc" becomes a fragment with type "abc" and a tab labelled "Abc". Every fragment
      // shares the same adSakti.
      for (int i = 0; i < tabs.length; i++) {
        Bundle bundle = new Bundle();
        bundle.putString("channelId", channelId);
        bundle.putString("type", tabs[i]);
        FragmentSearch fragmentSearch = new FragmentSearch();
        fragmentSearch.setArguments(bundle);
        fragmentSearch.setAdSakti(adSakti);
        listFragment.add(fragmentSearch);
        tabLayout.addTab(tabLayout.newTab().setText(StringUtils.capitalize(tabs[i])));
      }
      tabUtil.fixed(tabLayout);
      // Fragments are added in the same order as the tabs, so tab.getPosition() picks the matching
      // page.
      AdapterPage adapterPage = new AdapterPage(getSupportFragmentManager(), listFragment);
      viewPager.setAdapter(adapterPage);
      viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
      tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
          viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
      });
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Finishing and the slide-out run only when showInterstitial returns false. The click is
        // consumed either way.
        if (!adSakti.showInterstitial()) {
          finish();
          overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed() {
    // Back mirrors the up button, and super.onBackPressed is never called, so the activity
    // finishes only through this branch.
    if (!adSakti.showInterstitial()) {
      finish();
      overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }
  }
}
