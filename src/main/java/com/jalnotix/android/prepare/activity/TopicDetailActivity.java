/*
 * Shows one topic, chosen by the topicId intent extra, in a RecyclerView inside a pull-to-refresh
 * layout. onCreate looks up the API client and builds the adapter before any data arrives, then
 * starts a background fetch; each pull starts another fetch. Every fetch stops the refresh spinner
 * when done, shows a network error toast if it failed, and hands any response to the adapter.
 */
package com.jalnotix.android.prepare.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.adapter.TopicMixedRecyclerAdapter;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.response.TopicResponse;

public class TopicDetailActivity extends Activity implements View.OnClickListener {
    private PantoOperations mPantoOperations;
    private SwipeRefreshLayout mRefreshLayout;
    private TopicMixedRecyclerAdapter mTopicAdapter;

    private TopicResponse mResponse;

    /**
     * Stays -1 when the extra is missing, and that value is still sent to the server as is.
     */
    private long topicId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_list_layout);
        try {
            // If this lookup fails the client stays null, so every later fetch fails inside its
            // try and shows the network error toast.
            mPantoOperations = MainApplication.getContext()
                    .getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
            e.printStackTrace();
        }
        topicId = getIntent().getLongExtra("topicId", -1);
        initView();
        new GetTopicDetailTask().execute();
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.layout_refresh);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);
        // mResponse is never assigned here, so the adapter starts with no topic; onPostExecute
        // fills it later through updateDate.
        mTopicAdapter = new TopicMixedRecyclerAdapter(this, mResponse);
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.view_topic_detail);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mTopicAdapter);
    }

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            new GetTopicDetailTask().execute();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    private class GetTopicDetailTask extends AsyncTask<Void, Void, TopicResponse> {
        /**
         * Each task instance has its own flag, so one failed fetch doesn't mark a later refresh as
         * failed.
         */
        private boolean mFailed;

        @Override
        protected TopicResponse doInBackground(Void... params) {
            TopicResponse res = null;
            try {
                res = mPantoOperations.getTopicData(topicId);
            } catch (Exception e) {
                e.printStackTrace();
                mFailed = true;
            }
            return res;
        }

        @Override
        protected void onPostExecute(TopicResponse res) {
            super.onPostExecute(res);
            // The spinner is stopped whether the fetch succeeded or not.
            if (mRefreshLayout != null && mRefreshLayout.isRefreshing()) {
                mRefreshLayout.setRefreshing(false);
            }
            if (mFailed) {
                Toast.makeText(TopicDetailActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
            // A failed fetch keeps the adapter's previous data on screen.
            if (res != null) {
                mTopicAdapter.updateDate(res);
                mTopicAdapter.notifyDataSetChanged();
            }
        }
    }
}
