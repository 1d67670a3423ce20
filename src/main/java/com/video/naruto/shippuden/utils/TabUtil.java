/*
 * Chooses between fixed and scrollable tabs for a TabLayout once it has been laid out. It compares
 * the layout's measured width with the screen width: tabs that fit become fixed and are stretched
 * to full width, and wider ones scroll.
 */
package com.video.naruto.shippuden.utils;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;

public class TabUtil {

    private final Activity activity;

    public TabUtil(Activity activity) {
        this.activity = activity;
    }

    public void fixed(TabLayout tabLayout) {

        // Set layout
        if (activity != null) {
            // Posting defers the check until after layout; run synchronously, getWidth could still
            // be 0 and would always pick fixed mode.
            tabLayout.post(runnable(tabLayout));
        }
    }

    private Runnable runnable(final TabLayout tabLayout) {
        return new Runnable() {
            @Override
            public void run() {

                // Tabs narrower than the screen
                if (tabLayout.getWidth() < activity.getResources()
                        .getDisplayMetrics().widthPixels) {

                    // Fixed
                    tabLayout.setTabMode(TabLayout.MODE_FIXED);

                    // Stretch to full width
                    ViewGroup.LayoutParams mParams = tabLayout.getLayoutParams();
                    // MATCH_PARENT spreads the fixed tabs across the parent instead of leaving
                    // them at their narrower measured width.
                    mParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    tabLayout.setLayoutParams(mParams);

                } else {

                    // Let the tabs scroll
                    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
                    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                }
            }
        };
    }

}
