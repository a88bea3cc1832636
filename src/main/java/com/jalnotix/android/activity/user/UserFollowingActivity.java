/*
 * Shows two tabs, a user list and a group list, of the accounts followed by the user whose id
 * arrives in the starting Intent, and passes follow and unfollow requests from list rows to a
 * PantoAsyncTasks helper built on the primary connection. A paging path, onLoadMoreItems to
 * getUserFollowing to GetUserFollowingTask, fetches one page in the background and appends it
 * through addMoreUsers, which acts only once mUsersListAdapter is set. On back press, returnIntent
 * reads the user tab's adapter and, when rows are now marked not-followed, returns RESULT_OK with
 * a negative count change before finishing.
 */
package com.jalnotix.android.activity.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoFollowUserAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoUnfollowUserAsyncTaskCallback;
import com.jalnotix.android.prepare.adapter.FragmentViewPageAdapter;
import com.jalnotix.android.prepare.fragment.GroupFollowingFragment;
import com.jalnotix.android.prepare.fragment.UserFollowingFragment;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.UserItemFollowInfo;

import java.util.ArrayList;
import java.util.List;

public class UserFollowingActivity extends AsyncAppCompatWithTransitionActivity implements PantoFollowUserAsyncTaskCallback, PantoUnfollowUserAsyncTaskCallback {


    /**
     * Starts the analytics session with the key from resources; onStop ends it, so the two calls
     * stay paired across start and stop.
     */
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Carries the user id, page number and page size for one background fetch.
     */
    class UserFollowingParam {
        long userId;
        int pageNo;
        int pageSize;

        public UserFollowingParam(long userId, int pageNo, int pageSize) {
            this.userId = userId;
            this.pageNo = pageNo;
            this.pageSize = pageSize;
        }
    }

    private long mMediaScopeId = 0;
    private String mMyAvatar;
    private String mMyName;
    private long mMyId;
    private ArrayList<String> mAvatarUrl = new ArrayList<String>();
    private ArrayList<String> mUsername = new ArrayList<String>();

    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptionsAvatar;
    private long mCount = 0;
    private int mLoadedPage = 0;
    /**
     * Rows asked for in each page fetch.
     */
    private int mPageSize = 60;
    private ArrayList<UserItemFollowInfo> mUserItems;
    private long mUserId;
    private UsersListViewAdapter mUsersListAdapter;
    private ImageInfo mMediaDetails;

    private ListView mUsersListView;

    private Toolbar mToolbar;

    private PantoAsyncTasks pat;
    private PantoOperations pantoOperations;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // If the lookup throws, pat and pantoOperations stay null: followUser and unfollowUser
        // check pat, and the fetch task's catch turns a null pantoOperations into a null result.
        try {
            pantoOperations = MainApplication.getContext()
                    .getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(pantoOperations);
        } catch (Exception e) {
            Log.e(TAG, "Connection lookup failed", e);
        }

        setContentView(R.layout.user_common_activity_layout);

        Intent intent = getIntent();
        // A missing extra falls back to the field's current value, which is 0 for both here.
        mUserId = intent.getLongExtra("UserId", mUserId);
        mCount = intent.getLongExtra("LikeCount", mCount);

        // Must run after setContentView, which creates the views it looks up, and after mUserId is
        // read, because both fragments are built with it.
        initView();
    }


    private TextView mPost;
    private EditText mCommentText;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private FragmentViewPageAdapter fragmentViewPageAdapter;
    private ImageView goBack;
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    private List<String> titles = new ArrayList<>();

    private void initView() {

        goBack = (ImageView) findViewById(R.id.iv_go_back);
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTabLayout = (TabLayout) findViewById(R.id.tl_add_comment);
        mViewPager = (ViewPager) findViewById(R.id.vp_add_comment);
        // Title order must match mFragments order: index 0 is the user tab and index 1 the group
        // tab, and returnIntent casts index 0 to UserFollowingFragment.
        titles.add(getString(R.string.user));
        titles.add(getString(R.string.group));

        UserFollowingFragment userFollowingFragment = UserFollowingFragment.newInstance(UserFollowingActivity.this, mUserId);
        GroupFollowingFragment groupFollowingFragment = GroupFollowingFragment.newInstance(UserFollowingActivity.this, mUserId);

        mFragments.add(userFollowingFragment);
        mFragments.add(groupFollowingFragment);
        fragmentViewPageAdapter = new FragmentViewPageAdapter(getSupportFragmentManager(), mFragments, titles);
        mViewPager.setAdapter(fragmentViewPageAdapter);

        // Called after the pager's adapter is set so the tabs can be built from it.
        mTabLayout.setupWithViewPager(mViewPager);

        mViewPager.setCurrentItem(0);
    }

    /**
     * Asks for the given page with the fixed page size of 60.
     */
    private void onLoadMoreItems(int currentPage) {
        getUserFollowing(new UserFollowingParam(mUserId, currentPage, mPageSize));
    }

    @Override
    public void onBackPressed() {
        // returnIntent sets any result before it calls finish, which a result needs to reach the
        // caller.
        returnIntent();
        super.onBackPressed();
    }

    private void returnIntent() {
        // The rows, and so the unfollows, are in the user tab's list.
        mUsersListAdapter = ((UserFollowingFragment) mFragments.get(0)).getUsersListAdapter();
        // A null adapter counts as 0. Any row not marked followed is counted, so with 3 such rows
        // StatCountChanged becomes -3; with 0 no result is set and the caller gets the default
        // RESULT_CANCELED.
        int unfollowCount = mUsersListAdapter == null ? 0 : mUsersListAdapter.getUnfollowingCount();
        if (unfollowCount > 0) {
            Intent _result = new Intent();
            _result.putExtra("FollowingCountUpdateResult", 0);
            _result.putExtra("StatCountChanged", unfollowCount * -1);
            setResult(RESULT_OK, _result);
        }
        finish();
    }

    private void addMoreUsers(List<UserItemFollowInfo> usersList) {
        // A page is dropped without notice while the adapter or the list is null.
        if (mUsersListAdapter != null && usersList != null) {
            mUsersListAdapter.addUsers(usersList);
        }
    }

    @Override
    public void onFollowUserAsyncTaskFinished(Boolean result) {

    }

    /**
     * The adapter has already flipped the row and its model before this request was sent, so
     * nothing here depends on the outcome.
     */
    @Override
    public void onUnfollowUserAsyncTaskFinished(Boolean result) {
        if (result)

            ;
    }

    /**
     * From HONEYCOMB on, plain execute runs tasks one at a time, so the thread-pool executor lets
     * page fetches run in parallel; older versions run execute as is.
     */
    private void getUserFollowing(UserFollowingParam param) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetUserFollowingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } else {
            new GetUserFollowingTask().execute(param);
        }
    }

    /**
     * Called by adapter rows when the follow button is tapped; nothing is sent if the connection
     * lookup failed.
     */
    @Override
    public void followUser(long userId) {
        if (pat != null) {
            pat.followUser(UserFollowingActivity.this, userId);
        }
    }

    @Override
    public void unfollowUser(long userId) {
        if (pat != null) {
            pat.unfollowUser(UserFollowingActivity.this, userId);
        }
    }

    /**
     * Fetches one page off the main thread and appends it on the main thread in onPostExecute.
     */
    private class GetUserFollowingTask extends AsyncTask<UserFollowingParam, Void, List<UserItemFollowInfo>> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<UserItemFollowInfo> doInBackground(UserFollowingParam... params) {
            List<UserItemFollowInfo> usersList;
            try {
                // Only the first parameter is used.
                usersList = pantoOperations.getFollowingsByUser(params[0].userId, params[0].pageNo, params[0].pageSize);

            } catch (Exception e) {
                // Any failure, including a null pantoOperations, is logged and yields null.
                Log.e(TAG, e.getLocalizedMessage(), e);
                usersList = null;

            }
            return usersList;
        }

        @Override
        protected void onPostExecute(List<UserItemFollowInfo> usersList) {

            // A null or empty page appends nothing, so a failed fetch and a page past the end look
            // the same.
            if (usersList != null && !usersList.isEmpty())
                addMoreUsers(usersList);
        }
    }

}
