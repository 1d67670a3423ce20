/*
 * Hands a ViewPager the given fragments by position, and the page count follows the list's size.
 */
package com.video.naruto.shippuden.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages over a fixed list of fragments, in list order.
 */
public class AdapterPage extends FragmentPagerAdapter {

    private final ArrayList<Fragment> list;

    /**
     * The list is kept by reference, not copied, so its order fixes the page order.
     */
    public AdapterPage(FragmentManager fm, ArrayList<Fragment> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
