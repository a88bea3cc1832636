/*
 * Shows featured users in a three-column grid through UserRecyclerAdapter, which onCreateView
 * builds from mUserList. updateList swaps that list's contents and refreshes the adapter if the
 * view has been created; earlier calls only fill the list.
 */
package com.jalnotix.android.prepare;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnotix.android.R;
import com.jalnotix.shared.dto.FeatureItemUser;

import java.util.ArrayList;
import java.util.List;

public class MainUserFragment extends Fragment {

    /**
     * Kept for the fragment's whole life and refilled in place, so it exists before the view does.
     */
    private ArrayList<FeatureItemUser> mUserList = new ArrayList<>();
    private UserRecyclerAdapter mUserRecyclerAdapter;
    private Context mContext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        Log.i("mylog", "user create");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("mylog", "user view create");
        // Inflated with a null parent, so the root's layout_* attributes are not applied against
        // the container.
        View view = inflater.inflate(R.layout.layout_home_user, null);
        RecyclerView userView = (RecyclerView) view.findViewById(R.id.home_user_recycler_view);
        mUserRecyclerAdapter = new UserRecyclerAdapter(mContext, mUserList);
        // Three users per row; for example, five users fill two rows, with two users in the
        // second.
        userView.setLayoutManager(new GridLayoutManager(mContext, 3));
        userView.setAdapter(mUserRecyclerAdapter);
        return view;
    }

    public void updateList(List<FeatureItemUser> dataList){
        Log.i("mylog", "user list add");
        // A null argument is ignored and keeps the current users, while an empty list clears them
        // all.
        if (dataList != null) {
            mUserList.clear();
            mUserList.addAll(dataList);
            if (mUserRecyclerAdapter != null) {
                mUserRecyclerAdapter.notifyDataSetChanged();
            }
        }
    }
}
