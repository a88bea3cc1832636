/*
 * Shows FeatureItemUser entries in a three-column grid through UserRecyclerAdapter, with the data
 * supplied by updateList. onCreateView wraps mUserList in the adapter, and updateList refills that
 * list in place. Data set before the view exists therefore shows once the view is built.
 */
package com.jalnotix.android.prepare.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnotix.android.R;
import com.jalnotix.android.prepare.adapter.UserRecyclerAdapter;
import com.jalnotix.shared.dto.FeatureItemUser;

import java.util.ArrayList;
import java.util.List;

public class MainUserFragment extends Fragment {

    private Context mContext;

    private ArrayList<FeatureItemUser> mUserList = new ArrayList<FeatureItemUser>();
    private UserRecyclerAdapter mUserRecyclerAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_home_user, null);

        RecyclerView userView = (RecyclerView) view.findViewById(R.id.home_user_recycler_view);
        mUserRecyclerAdapter = new UserRecyclerAdapter(mContext, mUserList);
        userView.setLayoutManager(new GridLayoutManager(mContext, 3));
        userView.setAdapter(mUserRecyclerAdapter);

        return view;
    }

    public void updateList(List<FeatureItemUser> dataList) {
        // A null list keeps the current users. The adapter is notified only once it exists; before
        // that, the copied data waits for onCreateView.
        if(dataList != null) {
            mUserList.clear();
            mUserList.addAll(dataList);
            if(mUserRecyclerAdapter != null)
                mUserRecyclerAdapter.notifyDataSetChanged();
        }
    }
}
