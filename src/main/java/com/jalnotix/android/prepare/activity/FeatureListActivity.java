/*
 * Shows the list of items for one feature, which arrives as the Serializable "featureInfo" extra.
 * onCreate sets up the views through initView and, if that succeeds, shows a loading dialog and
 * requests the list by the feature's id through NetworkApi. The Volley success listener appends
 * the response to the list that backs the RecyclerView adapter and refreshes it. Both listeners
 * dismiss the dialog, and so does onDestroy.
 */
package com.jalnotix.android.prepare.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.adapter.ScopeShowRecyclerAdapter;
import com.jalnotix.android.prepare.bean.ScopeInfoBean;
import com.jalnotix.android.prepare.network.NetworkApi;
import com.jalnotix.shared.dto.FoundItemFeature;

import java.util.ArrayList;

/**
 * 精选列表页面
 */

public class FeatureListActivity extends Activity implements View.OnClickListener {

    private ArrayList<ScopeInfoBean> mDataList = new ArrayList<>();
    private ScopeShowRecyclerAdapter mAdapter;

    private ProgressDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feature_list);
        FoundItemFeature itemFeature = (FoundItemFeature) getIntent().getSerializableExtra("featureInfo");
        // initView returns true only when the extra is missing, in which case no views are set up
        // and no request is made; the dialog shown next is created inside initView, so initView
        // must run first.
        if (!initView(itemFeature)) {
            mLoadingDialog.show();
            NetworkApi.getFeatureList(itemFeature.id, mListener, mErrorListener);
        }
    }

    private boolean initView(FoundItemFeature itemFeature) {
        // 数据解析错误
        if (itemFeature == null) {
            return true;
        }
        // UI初始化
        ((TextView)findViewById(R.id.tv_title)).setText(itemFeature.name);
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.rv_scope_show);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // The adapter shares mDataList, so appending to that list and notifying the adapter is
        // enough to show results.
        mAdapter = new ScopeShowRecyclerAdapter(this, mDataList);
        mRecyclerView.setAdapter(mAdapter);

        findViewById(R.id.iv_back).setOnClickListener(this);

        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.setMessage(getString(R.string.general_loading_message));
        return false;
    }

    private Response.Listener<ArrayList<ScopeInfoBean>> mListener = new Response.Listener<ArrayList<ScopeInfoBean>>() {

        @Override
        public void onResponse(ArrayList<ScopeInfoBean> response) {
            // The dialog is dismissed only while it is showing.
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            // A null response only closes the dialog; results are appended after any items already
            // in the list.
            if (response != null) {
                mDataList.addAll(response);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            // A failed request only closes the dialog, and the list stays as it was.
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Closes a dialog that is still showing when the activity ends before any response
        // arrives.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }
}
