/*
 * Builds a two-page tabbed pager. It looks up the API of the signed-in connection, hands the same
 * object to both notification pages, and binds the tab strip to the pager, with titles from a
 * string array. The pages are child fragments, so they live and die with this fragment.
 */
package com.jalnotix.android.activity.feed;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.adapter.PageFragmentAdapter;
import com.jalnotix.android.prepare.fragment.NotificationCommentFragment;
import com.jalnotix.android.prepare.fragment.NotificationFragment;
import com.jalnotix.client.PantoOperations;

import java.util.ArrayList;

/**
 * The notifications of NotificationActivity: comment notifications and the other notifications
 * in two tabs, both read with the signed-in user's PantoOperations.
 */
public class TabNotificationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the lookup throws, for example because no connection is stored, panto stays null
        // and both pages are still created with null.
        PantoOperations panto = null;
        try {
            panto = MainApplication.getContext().getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
        }
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(NotificationCommentFragment.newInstance(panto));
        fragments.add(NotificationFragment.newInstance(panto));

        View root = inflater.inflate(R.layout.fragment_tab_notification, container, false);
        TabLayout tabs = (TabLayout) root.findViewById(R.id.tl_notification);
        ViewPager pager = (ViewPager) root.findViewById(R.id.vp_notification);
        // Titles are taken in order from R.array.tab_notification, so its first entry labels the
        // comment page and its second the other notifications. The child fragment manager keeps
        // the pages inside this fragment.
        pager.setAdapter(new PageFragmentAdapter(getChildFragmentManager(), fragments,
                getResources().getStringArray(R.array.tab_notification)));
        // This call comes after setAdapter, so the tabs are built from the adapter's page titles.
        tabs.setupWithViewPager(pager);
        return root;
    }
}
