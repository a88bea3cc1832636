/*
 * Lists feature items vertically through MainScopeRecyclerViewAdapter, with 5dp spacing between
 * items. updateList replaces the contents of the held list and asks the adapter to redraw once
 * onCreateView has built it. Calls made before then only fill the list, which the adapter is later
 * constructed from.
 */
package com.jalnotix.android.prepare;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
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

    /**
     * Created along with the fragment, so updateList has a list to fill even before the view
     * exists.
     */
    private ArrayList<FeatureItem> mFeatureList = new ArrayList<>();
    private MainScopeRecyclerViewAdapter mAdapter;
    private Context mContext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured in onCreate, which the lifecycle runs before onCreateView uses it.
        mContext = getActivity();
        Log.i("mylog", "feature create");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("mylog", "feature view create");
        // Inflated with a null parent, so the root's layout_* attributes are not applied against
        // the container.
        View view = inflater.inflate(R.layout.item_main_scopes, null);

        RecyclerView mFeatureListRecyclerView = (RecyclerView) view.findViewById(R.id.featureList_recycler_view);
        mAdapter = new MainScopeRecyclerViewAdapter(mContext, mFeatureList, true, false);
        mFeatureListRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 5dp converted with the screen density and truncated; for example, density 1.5 gives 7
        // pixels.
        mFeatureListRecyclerView.addItemDecoration(new ItemOffsetDecoration((int) (5 * dm.density)));
        mFeatureListRecyclerView.setNestedScrollingEnabled(true);
        mFeatureListRecyclerView.setAdapter(mAdapter);
        return view;
    }

    public void updateList(List<FeatureItem> dataList) {
        Log.i("mylog", "feature list add");
        // A null argument is ignored and keeps the current items, while an empty list clears them.
        if (dataList != null) {
            mFeatureList.clear();
            mFeatureList.addAll(dataList);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
