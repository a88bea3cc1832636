package com.jalnotix.android.prepare.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of StarGroupInfoActivity: the group's recommended posts, then all of them.
 */
public class StarGroupInfoAdapter extends FragmentPagerAdapter {

    private static final String[] TITLES = {"推荐", "全部"};
    private final List<Fragment> mFragments;

    public StarGroupInfoAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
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
        return position < TITLES.length ? TITLES[position] : null;
    }
}
