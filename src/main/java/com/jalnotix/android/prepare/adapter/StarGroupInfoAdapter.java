package com.jalnotix.android.prepare.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Pages of StarGroupInfoActivity: the group's recommended posts, then all of them.
 */
public class StarGroupInfoAdapter extends PageFragmentAdapter {
    private static final String[] TITLES = {"推荐", "全部"};

    public StarGroupInfoAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm, fragments, TITLES);
    }
}
