/*
 * Shows one of three lists of a user's scopes in a pull-to-refresh recycler view, chosen by the
 * "TypeToShow" extra: published scopes fetched through an async call with a callback, favorites
 * fetched by a background task, or drafts read from a local database cursor. getData dispatches to
 * the matching loader, and each loader fills the shared scopeList. On the first load it calls
 * initData to build the adapter and listeners; when the refreshing, loading or isDataChange flag
 * is set it notifies the existing adapter instead. Results from child screens set isDataChange and
 * reload, and the back button broadcasts an update when that flag is set. An empty list swaps the
 * recycler for an empty-state image and message.
 */
package com.jalnotix.android.prepare.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.CustomLoadingFooter;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoGetScopesAsyncTaskCallback;
import com.jalnotix.android.db.DbManager;
import com.jalnotix.android.prepare.adapter.MyselfScopeAndMixedAdapter;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.client.dto.UserScopes;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.UserItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 作品界面
 */

public class MyselfScopeAndMixedActivity extends AsyncAppCompatWithTransitionActivity implements View.OnClickListener {
    private ImageView back;
    private TextView title;
    private XRecyclerView contain;
    private LinearLayout noContain;
    private ImageView noContainImg;
    private TextView noContainMsg;
    /**
     * typeToShow is compared with these three values; any other value loads nothing and leaves the
     * title unset.
     */
    private String release = "RELEASE";
    private String liked = "LIKED";
    private String draft = "DRAFT";
    private Intent mIntent;
    private String typeToShow;
    private long mUserId;
    /**
     * Load-more stops once scopeList.size() is at or below this; with the default of -1 that never
     * holds, so load-more always fetches again.
     */
    private int mixNumber;
    private List<Scope> scopeList = new ArrayList<>();

    /**
     * Requested list sizes for published scopes and favorites; each load-more enlarges them and
     * every request asks for page 0, so the whole list is fetched again at the larger size.
     */
    private int mScopeSize = 50;
    private int mFavoriteSize = 12;
    private int pageNumber = 0;
    private int favoritePagerNumber = 0;
    /**
     * These flags choose what a finished load does: refreshing and loading also stop the matching
     * indicator, isDataChange only notifies, and with none set initData builds the adapter. Each
     * flag is set only by a listener that exists after the adapter was built, so the notify paths
     * always find an adapter.
     */
    private boolean refreshing = false;
    private boolean loading = false;
    private boolean isDataChange = false;
    /**
     * Broadcast action sent on leaving when scopes were deleted or updated.
     */
    private String Action_Update = "DataUpdate";
    private boolean updateing = false;
    private MyselfScopeAndMixedAdapter mMyselfScopeAndMixedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myself_scope_mixed);

        // If the connection lookup throws, pat stays null and published scopes are never
        // requested; the favorites task then fails inside its own try block and returns null.
        try {
            pantoOperations = MainApplication.getContext().getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(pantoOperations);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mIntent = getIntent();
        if (mIntent != null) {
            // A missing "UserId" gives -11 and a missing "MixNumber" gives -1.
            mUserId = mIntent.getLongExtra("UserId", -11l);
            typeToShow = mIntent.getStringExtra("TypeToShow");
            mixNumber = mIntent.getIntExtra("MixNumber", -1);
            initView();
        }


    }

    private void initView() {
        back = (ImageView) findViewById(R.id.iv_scope_mixed_back);
        title = (TextView) findViewById(R.id.tv_scope_mixed_title);
        contain = (XRecyclerView) findViewById(R.id.xrlv_contain);
        noContain = (LinearLayout) findViewById(R.id.ll_no_contain);
        noContainImg = (ImageView) findViewById(R.id.iv_no_contain);
        noContainMsg = (TextView) findViewById(R.id.tv_nocontain);
        contain.setPullRefreshEnabled(true);
        contain.setFootView(new CustomLoadingFooter(this));
        contain.setLoadingMoreProgressStyle(25);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        contain.setLayoutManager(linearLayoutManager);
        back.setOnClickListener(this);
        getData();

    }

    /**
     * Sets the title once the load has started; published scopes and favorites finish
     * asynchronously, while drafts are read and shown before this returns.
     */
    private void getData() {
        if (release.equals(typeToShow)) {
            refreshReleaseData();
            title.setText(R.string.title_myself_release);
        } else if (liked.equals(typeToShow)) {
            getFavoriteScopes(0, mFavoriteSize, true);
            title.setText(R.string.title_myself_liked);
        } else if (draft.equals(typeToShow)) {
            getDraftData();
            title.setText(R.string.title_myself_draf);
        }
    }

    private void getDraftData() {
        // The list is cleared only for a refresh or after a data change; otherwise rows from the
        // cursor are appended to what it holds.
        if (refreshing || isDataChange) {
            scopeList.clear();
        }
        Cursor mCursor = DbManager.getInstance(this).getInfoList(mUserId);
        while (mCursor.moveToNext()) {
            Scope tempScope = new Scope();
            // Column 0 of the cursor is used as the scope id, which the draft click later passes
            // on as "cursor_id".
            tempScope.setId(mCursor.getLong(0));
            // Marks the item so the click listener opens the editor instead of the scope screen.
            tempScope.contentType = "draft";
            // The caption comes from the cover_path column, and the my_draft string is used when
            // that value is null or empty; the cover image comes from the title column.
            String title = mCursor.getString(mCursor.getColumnIndex("cover_path"));
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.my_draft);
            }
            tempScope.setCaption(title);
            UserItem userItem = new UserItem();
            tempScope.setCoverImage(mCursor.getString(mCursor.getColumnIndex("title")));
            tempScope.setOwner(userItem);
            // create_time is read as a long and taken as milliseconds for the Date.
            tempScope.setCreationTime(new Date(mCursor.getLong(mCursor.getColumnIndex("create_time"))));
            scopeList.add(tempScope);
        }
        mCursor.close();
        // All drafts come from one query, so load-more is switched off at once.
        contain.setNoMore(true);
        if (scopeList.size() == 0) {
            contain.setVisibility(View.GONE);
            noContain.setVisibility(View.VISIBLE);
            noContainImg.setImageResource(R.drawable.myself_no_draf);
            noContainMsg.setText(R.string.no_drafe);
        }

        // isDataChange is never set back to false, so after one change every later draft load only
        // notifies the adapter.
        if (refreshing) {
            mMyselfScopeAndMixedAdapter.notifyDataSetChanged();
            contain.refreshComplete();
            refreshing = false;
        } else if (isDataChange) {
            mMyselfScopeAndMixedAdapter.notifyDataSetChanged();
        } else {
            initData();
        }
    }


    /**
     * Only a non-empty first load creates the adapter and registers the click and loading
     * listeners; an empty one shows the empty state for the current type and leaves
     * pull-to-refresh without a listener.
     */
    private void initData() {
        if (scopeList != null && scopeList.size() > 0) {
            noContain.setVisibility(View.GONE);
            contain.setVisibility(View.VISIBLE);
            mMyselfScopeAndMixedAdapter = new MyselfScopeAndMixedAdapter(this, typeToShow, scopeList);
            contain.setAdapter(mMyselfScopeAndMixedAdapter);
            contain.refreshComplete();

            mMyselfScopeAndMixedAdapter.setOnItemClickListener(new MyselfScopeAndMixedAdapter.onRecyclerViewItemClickListener() {
                @Override
                public void onItemClick(View view, Scope scope) {
                    Scope scopeItem = scope;
                    if (scopeItem != null) {
                        if ("draft".equals(scopeItem.contentType)) {
                            Intent mIntent = new Intent(MyselfScopeAndMixedActivity.this, PictureTextEditFragmentActivity.class);
                            mIntent.putExtra("cursor_id", scopeItem.getId());
                            // Both targets use request code 10; onActivityResult ignores the code
                            // and reads only the result extras.
                            startActivityForResult(mIntent, 10);
                        } else {
                            Intent intent = new Intent(MyselfScopeAndMixedActivity.this, ScopeMineActivity.class);
                            intent.putExtra("Scope", scopeItem);
                            intent.putExtra("ScopeId", scopeItem.getId());
                            intent.putExtra("ScopeName", scopeItem.getCaption());
                            intent.putExtra("ScopeDescription", scopeItem.getDescription());
                            startActivityForResult(intent, 10);
                        }
                    }
                }
            });
            contain.setLoadingListener(new XRecyclerView.LoadingListener() {
                @Override
                public void onRefresh() {
                    // A refresh restores the starting sizes of 50 and 12, so the first-page size
                    // is requested again.
                    mScopeSize = 50;
                    mFavoriteSize = 12;
                    refreshing = true;
                    getData();
                }

                @Override
                public void onLoadMore() {
                    if (release.equals(typeToShow)) {
                        // Example: with mixNumber 30, a list of 30 scopes stops load-more, while
                        // 31 fetches a larger list.
                        if (scopeList.size() <= mixNumber) {
                            contain.setNoMore(true);
                        } else {
                            pageNumber++;
                            // The size grows by its own current value times the new page number:
                            // 50 becomes 100 on page 1, 300 on page 2 and 1200 on page 3. The
                            // favorites size goes from 12 to 24 and then to 72 in the same way.
                            mScopeSize = mScopeSize + mScopeSize * pageNumber;
                            loading = true;
                            getData();
                        }
                    }
                    if (liked.equals(typeToShow)) {
                        if (scopeList.size() <= mixNumber) {
                            contain.setNoMore(true);
                        } else {
                            favoritePagerNumber++;
                            mFavoriteSize = mFavoriteSize + mFavoriteSize * favoritePagerNumber;
                            loading = true;
                            getData();
                        }
                    }
                    if (draft.equals(typeToShow)) {
                        if (scopeList.size() <= mixNumber) {
                            contain.setNoMore(true);
                        }
                        // Drafts reload even right after load-more was switched off above.
                        loading = true;
                        getData();
                    }
                }
            });
        } else {
            contain.setVisibility(View.GONE);
            noContain.setVisibility(View.VISIBLE);
            if (liked.equals(typeToShow)) {
                noContainMsg.setText(R.string.no_liked);
                noContainImg.setImageResource(R.drawable.myself_no_like);
            } else if (draft.equals(typeToShow)) {
                noContainMsg.setText(R.string.no_drafe);
                noContainImg.setImageResource(R.drawable.myself_no_draf);
            } else if (release.equals(typeToShow)) {
                noContainMsg.setText(R.string.no_release);
                noContainImg.setImageResource(R.drawable.myself_no_release);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // A "DeleteScope" or "UpdateScope" extra of 0 counts as a change, and a missing extra
            // reads as -1; if both are 0, the data is reloaded twice.
            if (data.getIntExtra("DeleteScope", -1) == 0) {
                isDataChange = true;
                getData();
            }
            if (data.getIntExtra("UpdateScope", -1) == 0) {
                isDataChange = true;
                getData();
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_scope_mixed_back:
                // The broadcast carries a true "UpdatedScopeAndMixedNumber" flag and is sent
                // before the screen closes.
                if (isDataChange) {
                    Intent intent = new Intent(Action_Update);
                    intent.putExtra("UpdatedScopeAndMixedNumber", true);
                    sendBroadcast(intent);
                }
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Always asks for page 0 with the current mScopeSize and the clean flag set; nothing happens
     * when the connection lookup failed.
     */
    private void refreshReleaseData() {
        if (pat != null) {
            pat.getScopes(mGetScopeCallback, new PantoAsyncTasks.MeGetScopeParam(this, mUserId, ShareType.PUBLIC, 0, mScopeSize, true));
        }
    }

    private PantoGetScopesAsyncTaskCallback mGetScopeCallback = new PantoGetScopesAsyncTaskCallback() {

        @Override
        public void onGetScopesAsyncTaskFinished(UserScopes userScopes, int pageNo, ShareType type, boolean clean) {
            // A failed or empty-bodied result only stops whichever indicator is running, so the
            // list and views stay as they were.
            if (userScopes == null || userScopes.getScopes() == null) {
                if (refreshing) {
                    contain.refreshComplete();
                    refreshing = false;
                } else if (loading) {
                    contain.loadMoreComplete();
                    loading = false;
                }
                return;
            }
            // A result for page 0 replaces the list; other pages are appended.
            if (pageNo == 0) {
                scopeList.clear();
            }
            scopeList.addAll(userScopes.getScopes());
            // The empty state is shown, but the flag handling below still runs.
            if (userScopes.getScopes().size() == 0) {
                contain.setVisibility(View.GONE);
                noContain.setVisibility(View.VISIBLE);
                noContainMsg.setText(R.string.no_release);
                noContainImg.setImageResource(R.drawable.myself_no_release);
            }
            if (refreshing) {
                mMyselfScopeAndMixedAdapter.notifyDataSetChanged();
                contain.refreshComplete();
                refreshing = false;
            } else if (loading) {
                mMyselfScopeAndMixedAdapter.notifyDataSetChanged();
                contain.loadMoreComplete();
                loading = false;
            } else if (isDataChange) {
                mMyselfScopeAndMixedAdapter.notifyDataSetChanged();
            } else {
                initData();
            }
        }
    };

    /**
     * From Honeycomb on, the task runs on the thread pool executor so it is not queued behind
     * other AsyncTasks on the default serial executor.
     */
    private void getFavoriteScopes(int pageNo, int pageSize, boolean needClean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new GetFavoriteScopesTask(pageNo, pageSize, needClean).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new GetFavoriteScopesTask(pageNo, pageSize, needClean).execute();
    }

    private class GetFavoriteScopesTask extends AsyncTask<Void, Void, List<Scope>> {
        int pageNo;
        int pageSize;
        boolean needClean;

        public GetFavoriteScopesTask(int pageNo, int pageSize, boolean needClean) {
            this.pageNo = pageNo;
            this.pageSize = pageSize;
            this.needClean = needClean;
        }

        @Override
        protected List<Scope> doInBackground(Void... voids) {
            // Any exception, including a null pantoOperations, yields null, which onPostExecute
            // treats as a failed request.
            List<Scope> result = null;
            try {
                result = pantoOperations.getUserFavoriteScopes(mUserId, pageNo, pageSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Scope> scopes) {

            // A null result (the request threw) leaves the list and views as they were, and only
            // the refresh or load indicator is completed.
            if (scopes != null) {
                // Favorites always replace the whole list, because each request returns page 0 at
                // the current size.
                scopeList.clear();
                scopeList.addAll(scopes);

                if (scopes.size() == 0) {
                    contain.setVisibility(View.GONE);
                    noContain.setVisibility(View.VISIBLE);
                    noContainMsg.setText(R.string.no_liked);
                    noContainImg.setImageResource(R.drawable.myself_no_like);
                }
                if (refreshing) {

                    mMyselfScopeAndMixedAdapter.notifyDataSetChanged();
                    contain.refreshComplete();
                    refreshing = false;
                } else if (loading) {
                    mMyselfScopeAndMixedAdapter.notifyDataSetChanged();
                    contain.loadMoreComplete();
                    loading = false;
                } else if (isDataChange) {
                    mMyselfScopeAndMixedAdapter.notifyDataSetChanged();
                } else {
                    initData();
                }
            } else if (refreshing) {
                contain.refreshComplete();
                refreshing = false;
            } else if (loading) {
                contain.loadMoreComplete();
                loading = false;
            }
        }
    }
}
