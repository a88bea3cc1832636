/*
 * Shows a vertical list of FeatureItem entries through MainScopeRecyclerViewAdapter, with the data
 * pushed in from outside through updateList. onCreateView builds the adapter over mFeatureList,
 * and updateList edits that same list in place. Items set before the view exists therefore appear
 * once the view is created.
 */
package com.jalnotix.android.prepare.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnotix.android.R;
import com.jalnotix.android.activity.main.MainScopeRecyclerViewAdapter;
import com.jalnotix.android.customview.RecyclerView.ItemOffsetDecoration;
import com.jalnotix.shared.dto.FeatureItem;

import java.util.ArrayList;
import java.util.List;

public class MainFeatureFragment extends Fragment {

    private Context mContext;
    private MainScopeRecyclerViewAdapter mAdapter;

    /**
     * Never reassigned, because the adapter keeps this exact list. Updates have to go through
     * clear and addAll.
     */
    private ArrayList<FeatureItem> mFeatureList = new ArrayList<FeatureItem>();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_main_scopes, null);

        RecyclerView mFeatureListRecyclerView = (RecyclerView)view.findViewById(R.id.featureList_recycler_view);
        mAdapter = new MainScopeRecyclerViewAdapter(mContext, mFeatureList, true, false);
        mFeatureListRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Item spacing of 5dp converted to pixels: at density 3.0 this gives 15px, and the cast
        // drops any fraction.
        mFeatureListRecyclerView.addItemDecoration(new ItemOffsetDecoration((int)(5 * dm.density)));
        mFeatureListRecyclerView.setNestedScrollingEnabled(true);
        mFeatureListRecyclerView.setAdapter(mAdapter);

        return view;
    }

    public void updateList(List<FeatureItem> dataList) {
        // A null list is ignored and keeps the current items; an empty list clears them.
        if(dataList != null) {
            mFeatureList.clear();
            mFeatureList.addAll(dataList);
            if(mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
    }
}
