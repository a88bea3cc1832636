package com.jalnotix.android.activity.feed;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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
        PantoOperations panto = null;
        try {
            panto = MainApplication.getContext().getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
        }
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(NotificationCommentFragment.newInstance(panto));
        fragments.add(NotificationFragment.newInstance(panto));

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabs = new TabLayout(getActivity());
        ViewPager pager = new ViewPager(getActivity());
        pager.setId(R.id.vp_notification);
        pager.setAdapter(new PageFragmentAdapter(getChildFragmentManager(), fragments,
                getResources().getStringArray(R.array.tab_notification)));
        tabs.setupWithViewPager(pager);
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }
}
