/*
 * Shows a vertical list of scopes through FeatureTextAdapter, which holds this fragment's own
 * list, so updateList only swaps that list's contents and notifies the adapter.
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
import com.jalnotix.android.prepare.adapter.FeatureTextAdapter;
import com.jalnotix.shared.dto.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Home page's list of picture-text articles, filled by updateList.
 */
public class MainTextFragment extends Fragment {

    /**
     * Changed in place only, since the adapter keeps this same list.
     */
    private ArrayList<Scope> mDataList = new ArrayList<Scope>();
    private FeatureTextAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.main_list_fragment_layout, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new FeatureTextAdapter(getActivity(), mDataList);
        recyclerView.setAdapter(mAdapter);
        return recyclerView;
    }

    /**
     * A null list is ignored. Called before onCreateView, it only stores the data, which the
     * adapter built there then shows. The old items are always replaced, not extended.
     */
    public void updateList(List<Scope> dataList) {
        if (dataList == null)
            return;
        mDataList.clear();
        mDataList.addAll(dataList);
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }
}
