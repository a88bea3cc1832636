/*
 * Shows the scope list of one group in a vertical RecyclerView and reloads it when asked.
 * getInstance stores the group in a static field and hands out one shared fragment. onCreate then
 * calls getData, which asks NetworkApi for that group's scopes and pushes the reply into the
 * adapter that initView builds over the field list. refreshData lets a host pass in its
 * SwipeRefreshLayout. Each outcome of getData stops that spinner: a missing group, a non-empty
 * reply, an empty or null reply, and an error.
 */
package com.jalnotix.android.prepare.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.adapter.ScopeShowRecyclerAdapter;
import com.jalnotix.android.prepare.bean.GroupInfoBean;
import com.jalnotix.android.prepare.bean.ScopeInfoBean;
import com.jalnotix.android.prepare.network.NetworkApi;

import java.util.ArrayList;

public class StarGroupInfoRecommendFragment extends Fragment{
    private static StarGroupInfoRecommendFragment mStarGroupInfoRecommendFragment;
    private Context mContext;
    private RecyclerView mGridView;
    private ScopeShowRecyclerAdapter mScopeShowRecyclerAdapter;
    private static GroupInfoBean mGroupInfoBean;
    /**
     * Starts as an empty list so the adapter made in initView has data before any reply arrives.
     * onResponse either swaps in the server's list or clears whichever list is held here.
     */
    private ArrayList<ScopeInfoBean> mScopeInfoBeens=new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Stores the group in a static field on every call and returns one shared fragment until that
     * instance is destroyed, so every later getData uses whichever group was passed last.
     */
    public static StarGroupInfoRecommendFragment getInstance(GroupInfoBean groupInfoBean){
        mGroupInfoBean=groupInfoBean;
        if (mStarGroupInfoRecommendFragment==null){
            mStarGroupInfoRecommendFragment=new StarGroupInfoRecommendFragment();
        }
        return mStarGroupInfoRecommendFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mStarGroupInfoRecommendFragment == this) {
            mStarGroupInfoRecommendFragment = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=getActivity();
        getData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=View.inflate(mContext,R.layout.fragment_star_group_info_recommend,null);
        initView(view);
        return view;
    }

    public void initView(View view){
        mGridView = (RecyclerView) view.findViewById(R.id.gv_scope_item);
        mGridView.setLayoutManager(new LinearLayoutManager(mContext));
        mScopeShowRecyclerAdapter = new ScopeShowRecyclerAdapter(mContext,mScopeInfoBeens);
        mGridView.setAdapter(mScopeShowRecyclerAdapter);
    }

    /**
     * The layout is kept in the field, so every later getData on this instance, not just this one,
     * also stops its spinner.
     */
    public void refreshData(SwipeRefreshLayout mSwipeRefreshLayout){
        this.mSwipeRefreshLayout=mSwipeRefreshLayout;
        getData();
    }

    public void getData(){
        // With no group there is nothing to request. The spinner is still stopped so a
        // pull-to-refresh does not keep spinning.
        if (mGroupInfoBean==null){
            if (mSwipeRefreshLayout!=null){
                mSwipeRefreshLayout.setRefreshing(false);
            }
            return;
        }
        NetworkApi.getGroupScopeList(mGroupInfoBean.id, false, new Response.Listener<ArrayList<ScopeInfoBean>>() {
            @Override
            public void onResponse(ArrayList<ScopeInfoBean> response) {
                // Null and empty replies are handled alike. For example, a reply of 3 scopes
                // replaces the list and the adapter shows 3 rows, while a reply of 0 clears the
                // held list so the previous group's scopes are no longer shown.
                if ((response != null) && (response.size()>0)){
                    mScopeInfoBeens=response;
                    mScopeShowRecyclerAdapter.setNewData(mScopeInfoBeens);
                    if (mSwipeRefreshLayout!=null){
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }else{
                    mScopeInfoBeens.clear();
                    mScopeShowRecyclerAdapter.setNewData(mScopeInfoBeens);
                    if (mSwipeRefreshLayout!=null){
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mSwipeRefreshLayout!=null){
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }
}
