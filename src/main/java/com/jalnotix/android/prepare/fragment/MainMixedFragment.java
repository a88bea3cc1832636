/*
 * Shows a vertical list of feature items through MainMixedRecyclerAdapter, which is handed this
 * fragment's own list. updateList replaces that list's contents in place and tells the adapter.
 */
package com.jalnotix.android.prepare.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnotix.android.R;
import com.jalnotix.android.prepare.adapter.MainMixedRecyclerAdapter;
import com.jalnotix.shared.dto.FeatureItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Home page's mixed list (scopes, photos, users of a feature), filled by updateList.
 */
public class MainMixedFragment extends Fragment {

    /**
     * Shared with the adapter, so it must be changed in place and never replaced, or the adapter
     * would keep showing the old list.
     */
    private ArrayList<FeatureItem> mDataList = new ArrayList<FeatureItem>();
    private MainMixedRecyclerAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.main_list_fragment_layout, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new MainMixedRecyclerAdapter(getActivity(), mDataList);
        recyclerView.setAdapter(mAdapter);
        return recyclerView;
    }

    // Null is ignored; the list is kept for a view created later.
    public void updateList(List<FeatureItem> dataList) {
        if (dataList == null)
            return;
        // The new contents replace the old ones rather than extend them; an empty list clears the
        // shown items.
        mDataList.clear();
        mDataList.addAll(dataList);
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }
}
