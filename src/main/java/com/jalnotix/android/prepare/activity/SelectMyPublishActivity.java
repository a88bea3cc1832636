/*
 * Shows the current user's public scopes in a load-more list, fetched 50 per page, and returns the
 * one the user picks. onCreate looks up the API client; initView then reads the user id from
 * shared preferences, sets up the list and starts GetPublishScopeTask for page 0. Each load-more
 * increments mPageIndex and starts another task, whose results are appended to mDataList.
 * Confirming puts the selected Scope in the result intent under "select_result" with RESULT_OK.
 */
package com.jalnotix.android.prepare.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Toast;

import com.jcodecraeer.xrecyclerview.CustomLoadingFooter;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.adapter.SelectMyPublishRecyclerAdapter;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.client.dto.UserScopes;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ShareType;

import java.util.ArrayList;

public class SelectMyPublishActivity extends Activity implements View.OnClickListener {

    private ArrayList<Scope> mDataList = new ArrayList<Scope>();
    private SelectMyPublishRecyclerAdapter mRecyclerAdapter;
    private PantoOperations pantoOperations;

    private XRecyclerView recyclerView;
    private long mUserId;

    private int mPageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_my_publish_layout);
        try {
            // If the lookup throws, pantoOperations stays null. The task's catch block then turns
            // every fetch into a null result.
            pantoOperations = MainApplication.getContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
            e.printStackTrace();
        }

        initView();
    }

    private void initView() {

        ScopeUserSharedPreference mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
        // The singleton is initialized from this context only if it has not been initialized yet;
        // otherwise the existing state is reused.
        if (!ScopeUserSharedPreference.isInitialized()){
            mScopeUserSharedPreference.init(this);
        }
        mUserId = mScopeUserSharedPreference.getUserId();

        findViewById(R.id.tv_sure).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);

        recyclerView = (XRecyclerView) findViewById(R.id.rv_content);
        recyclerView.setHasFixedSize(true);
        // Pull-to-refresh is off, so onRefresh stays empty and only onLoadMore fetches data.
        recyclerView.setPullRefreshEnabled(false);

        recyclerView.setFootView(new CustomLoadingFooter(this));

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerAdapter = new SelectMyPublishRecyclerAdapter(this, mDataList);
        recyclerView.setAdapter(mRecyclerAdapter);

        recyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // The page index is incremented before the task starts, because the task reads it
                // on its background thread.
                mPageIndex++;
                new GetPublishScopeTask().execute();
            }
        });

        new GetPublishScopeTask().execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_sure:
                // -1 from the adapter means nothing is selected, so a toast is shown and the
                // screen stays open.
                if(mRecyclerAdapter.getSelectPosition() == -1) {
                    Toast.makeText(this, R.string.empty_choose, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent mSelectResult = new Intent();
                mSelectResult.putExtra("select_result", mDataList.get(mRecyclerAdapter.getSelectPosition()));
                setResult(RESULT_OK, mSelectResult);
                finish();
                break;
            default:
                break;
        }
    }

    private class GetPublishScopeTask extends AsyncTask<Void, Void, UserScopes> {

        @Override
        protected UserScopes doInBackground(Void... voids) {
            UserScopes userScopes = null;
            try {
                userScopes = pantoOperations.getScopes(mUserId, ShareType.PUBLIC,mPageIndex,50);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return userScopes;
        }

        @Override
        protected void onPostExecute(UserScopes userScopes) {
            // On failure the list is left unchanged; the footer is freed and the page is asked for
            // again at the next load-more.
            if(userScopes == null) {
                // Example: if the first load of page 0 fails, mPageIndex drops to -1. The next
                // load-more raises it back to 0 and requests the same page again.
                mPageIndex--;
                recyclerView.loadMoreComplete();
                return;
            }
            if(userScopes.getScopes() != null && userScopes.getScopes().size() > 0) {
                mDataList.addAll(userScopes.getScopes());
                mRecyclerAdapter.notifyDataSetChanged();
                recyclerView.loadMoreComplete();
            } else {
                // A missing or empty page marks the list as having no more pages, and
                // loadMoreComplete is not called on this path.
                recyclerView.setNoMore(true);
            }
        }
    }

}
