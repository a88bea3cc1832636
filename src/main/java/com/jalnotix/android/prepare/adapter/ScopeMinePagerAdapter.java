/*
 * Pages over a fixed list of fragments, with optional titles. As a state adapter it may drop
 * off-screen pages and restore them from saved state.
 */
package com.jalnotix.android.prepare.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Comment and like pages under a scope's photos; titles are optional.
 */
public class ScopeMinePagerAdapter extends FragmentStatePagerAdapter {

    private final String[] mTitles;
    private final ArrayList<Fragment> mFragments;

    public ScopeMinePagerAdapter(FragmentManager fm, String[] titles, ArrayList<Fragment> fragments) {
        super(fm);
        mTitles = titles;
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // When titles are given, the array needs an entry for each fragment index, or this throws.
        return mTitles == null ? null : mTitles[position];
    }
}
