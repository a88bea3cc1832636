/*
 * Lists the scopes of one group in a RecyclerView, fetching them from the server for the group set
 * through the static getInstance. The first load starts in onCreate, and the response is applied
 * through the adapter created in onCreateView. Later loads come from refreshData, which also
 * stores the host's SwipeRefreshLayout. Every outcome of getData then ends that layout's refresh
 * animation: a missing group, a response or an error. The static instance is reused until it is
 * destroyed.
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
import java.util.List;

/**
 * 明星组群Fragment
 * mContext  上下文变量
 * mScopeShowRecyclerAdapter 显示scope相关列表的adapter
 * mScopeInfoBeens   存储scope实体对象的arraylist
 * mSwipeRefreshLayout  刷新的swiperefreshlayout
 */
public class StarGroupInfoAllFragment extends Fragment {
    private Context mContext;
    private ScopeShowRecyclerAdapter mScopeShowRecyclerAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Replaced by each response list.
     */
    private List<ScopeInfoBean> mScopeInfoBeens = new ArrayList<>();
    /**
     * Static, so it is shared by all instances. Each getInstance call overwrites it, even when the
     * existing instance is returned.
     */
    private static GroupInfoBean mGroupInfoBean;
    /**
     * Cleared in onDestroy only by the instance it refers to.
     */
    private static StarGroupInfoAllFragment mStarGroupInfoAllFragment;
    /**
     * Null until refreshData is called; getData's outcomes then use it to stop the refresh
     * animation.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;


    /**
     * Returns the same fragment on every call until that instance is destroyed. The item given
     * here is the group getData loads, so it must be set before onCreate runs.
     */
    public static StarGroupInfoAllFragment getInstance(GroupInfoBean item) {
        mGroupInfoBean = item;
        if (mStarGroupInfoAllFragment == null) {
            mStarGroupInfoAllFragment = new StarGroupInfoAllFragment();
        }
        return mStarGroupInfoAllFragment;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mStarGroupInfoAllFragment == this) {
            mStarGroupInfoAllFragment = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This context also inflates the view and builds the layout manager and adapter.
        mContext = getActivity();
        getData();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = View.inflate(mContext, R.layout.fragment_star_group_info_all, null);
        initView(view);
        return view;
    }

    /**
     * 初始化recyclerview等
     * @param view
     */
    public void initView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.rlv_star_group_all_scope);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter starts with whatever list is current when the view is built.
        mScopeShowRecyclerAdapter = new ScopeShowRecyclerAdapter(mContext, mScopeInfoBeens);
        mRecyclerView.setAdapter(mScopeShowRecyclerAdapter);

    }

    /**
     * 下拉刷新 获取数据
     */
    public void refreshData(SwipeRefreshLayout mSwipeRefreshLayout) {
        this.mSwipeRefreshLayout = mSwipeRefreshLayout;
        getData();
    }

    public void getData() {
        // With no group set, no request is sent; only the refresh animation is stopped.
        if (mGroupInfoBean == null) {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            return;
        }
        NetworkApi.getGroupScopeList(mGroupInfoBean.id, true, new Response.Listener<ArrayList<ScopeInfoBean>>() {
            @Override
            public void onResponse(ArrayList<ScopeInfoBean> response) {
                // The response is handed to the adapter unchanged, even when it is empty.
                mScopeInfoBeens = response;
                mScopeShowRecyclerAdapter.setNewData(mScopeInfoBeens);
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error keeps the current list and only stops the refresh animation.
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }
}
