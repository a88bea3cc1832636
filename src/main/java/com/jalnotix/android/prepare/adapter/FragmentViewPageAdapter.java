/*
 * Supplies a ViewPager with fragments and page titles taken by position from two lists given at
 * construction. The pager manages the fragments through the FragmentManager passed to the
 * superclass.
 */
package com.jalnotix.android.prepare.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * FragmentViewPage 适配器
 */
public class FragmentViewPageAdapter extends FragmentPagerAdapter{
    /**
     * The page count comes from this list; a null list means no pages.
     */
    private List<Fragment> myFragments;
    /**
     * Read at the same positions as the fragments, so it must hold at least as many entries as
     * there are fragments.
     */
    private List<String> myTitles;


    public FragmentViewPageAdapter(FragmentManager fm, List<Fragment> fragments, List<String> myTitles) {
        super(fm);
        myFragments = fragments;
        this.myTitles = myTitles;
    }

    @Override
    public Fragment getItem(int position) {

        return myFragments.get(position);
    }

    @Override
    public int getCount() {
        return myFragments == null ? 0 : myFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Returns the title at the same index as the fragment, so titles and fragments line up by
        // position.
        return myTitles.get(position);
    }
}
