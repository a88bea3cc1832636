/*
 * Lists the followers of the user whose id arrives in the "UserId" extra, fetching them page by
 * page as the list scrolls. The endless scroll listener calls onLoadMoreItems, which runs
 * GetUserFollowersTask in the background against the API obtained in onCreate. Each non-empty page
 * is then appended to the adapter. Tapping a row opens MeActivity for that follower. Leaving
 * through back or the home arrow reports any positive change in followed users as the activity
 * result, and follow and unfollow requests go to the async task helper when a connection exists.
 */
package com.jalnotix.android.activity.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoFollowUserAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoUnfollowUserAsyncTaskCallback;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.UserItemFollowInfo;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.List;

public class UserFollowersActivity extends AsyncAppCompatWithTransitionActivity
		implements PantoFollowUserAsyncTaskCallback,
		PantoUnfollowUserAsyncTaskCallback {

	private android.support.v7.widget.Toolbar mToolbar;

	private long mUserId;
	private long mMediaScopeId = 0;
	private long mCount;
	private ArrayList<String> mAvatarUrl = new ArrayList<String>();
	private ArrayList<String> mUsername = new ArrayList<String>();
	private PantoOperations pantoOperations;
	private PantoAsyncTasks pat;
	private EditText mCommentText;
	private TextView mPost;
	private ListView mUsersListView;
	private ArrayList<UserItemFollowInfo> mUserItems;
	private ImageInfo mMediaDetails;
	private String mMyName;
	private String mMyAvatar;

	/**
	 * Number of followers requested per page.
	 */
	private int mPageSize = 60;

	@Override
	public void onStart() {
		super.onStart();
		// Flurry sessions open and close with the activity's start and stop, so events logged in
		// between, such as row selection, belong to a session.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));

	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);

	}

	private DisplayImageOptions mDisplayOptionsAvatar;

	private ImageLoader mImageLoader;

	private UsersListViewAdapter mUsersListAdapter;

	private long mMyId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (mScopeUserSharedPreference != null) {
			mMyId = mScopeUserSharedPreference.getUserId();
		}

		setContentView(R.layout.myself_fans);
		mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());

		// If the connection lookup throws, pantoOperations and pat stay null. followUser and
		// unfollowUser then do nothing, and each page fetch fails inside its try block and adds no
		// rows.
		try {
			pantoOperations = getApplicationContext()
					.getConnectionRepository()
					.findPrimaryConnection(PantoOperations.class).getApi();
			pat = new PantoAsyncTasks(pantoOperations);
		} catch (Exception e) {
			// can't connect to panto
		}

		Intent intent = getIntent();
		// When an extra is missing, the field's current value, 0 at this point, is used as the
		// default.
		mUserId = intent.getLongExtra("UserId", mUserId);
		mCount = intent.getLongExtra("LikeCount", mCount);
		mToolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
		mUsersListView = (ListView) findViewById(R.id.user_list);

		setSupportActionBar(mToolbar);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationIcon(R.drawable.scope_mine_exit);
		mToolbar.setTitleTextColor(ContextCompat.getColor(getBaseContext(),
				R.color.titlecolor));

		mUsersListView.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMoreAppend(int page, int totalItemsCount) {
				// Triggered only when new data needs to be appended to the list
				onLoadMoreItems(page);
			}

			@Override
			public void onLoadMoreInsert(int page, int totalItemsCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading pauses during a fling so no decoding happens while rows pass
				// quickly. It resumes for any other state, including idle and touch scrolling.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					if (mImageLoader != null && mImageLoader.isInited()) {
						mImageLoader.pause();
					}
				} else {
					if (mImageLoader != null && mImageLoader.isInited()) {
						mImageLoader.resume();
					}
				}
			}

		});
		mUserItems = new ArrayList<UserItemFollowInfo>();
		mUsersListAdapter = new UsersListViewAdapter(this, mUserItems);

		mUsersListView.setEmptyView(findViewById(R.id.ll_empty_view));
		mUsersListView.setAdapter(mUsersListAdapter);
		mUsersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				FlurryAgent.logEvent("Select a follower");
				Intent intent = new Intent();
				intent.setClass(UserFollowersActivity.this.getBaseContext(),
						MeActivity.class);
				// Row data is read by position from mUserItems, the list handed to the adapter.
				intent.putExtra("UserId", mUserItems.get(position).getId());
				intent.putExtra("MediaUrl", mUserItems.get(position)
						.getAvatar());

				v.getContext().startActivity(intent);
			}
		});
	}

	/**
	 * The listener's page number is passed through unchanged with the fixed page size; for
	 * example, page 2 requests pageNo 2 with 60 users.
	 */
	private void onLoadMoreItems(int page) {
		getUserFollowers(new UserFollowerParam(mUserId, page, mPageSize));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onBackPressed() {
		returnIntent();
		super.onBackPressed();
	}

	/**
	 * A result is set only when the adapter reports a positive change. For example, two follows
	 * give StatCountChanged 2 with FollowingCountUpdateResult 0, while zero or a net decrease
	 * leaves the default result.
	 */
	private void returnIntent() {
		int followingCountChange = (mUsersListAdapter == null) ? 0
				: mUsersListAdapter.getFollowingCountChange();
		if (followingCountChange > 0) {
			Intent result = new Intent();
			result.putExtra("FollowingCountUpdateResult", 0);
			result.putExtra("StatCountChanged", followingCountChange);

			setResult(RESULT_OK, result);

		}

		// When reached from onBackPressed, super.onBackPressed still runs after this finish().
		finish();
	}

	private void addMoreUsers(List<UserItemFollowInfo> usersList) {
		if (mUsersListAdapter != null && usersList != null) {
			mUsersListAdapter.addUsers(usersList);
		}
	}

	@Override
	public void onFollowUserAsyncTaskFinished(Boolean result) {
	}

	@Override
	public void onUnfollowUserAsyncTaskFinished(Boolean result) {
	}

	private void getUserFollowers(UserFollowerParam param) {
		// From API 11 the thread pool executor lets page fetches run in parallel rather than one
		// at a time. Pages are then appended in the order their tasks finish, not in page order.
		if (Build.VERSION.SDK_INT >= 11) {
			new GetUserFollowersTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, param);
		} else
			new GetUserFollowersTask().execute(param);

	}

	@Override
	public void followUser(long userId) {
		if (pat != null) {
			pat.followUser(this, userId);
		}

	}

	@Override
	public void unfollowUser(long userId) {
		if (pat != null) {
			pat.unfollowUser(this, userId);
		}
	}

	class UserFollowerParam {
		long userId;
		int pageNo;
		int pageSize;

		public UserFollowerParam(long userId, int pageNo, int pageSize) {
			super();
			this.userId = userId;
			this.pageNo = pageNo;
			this.pageSize = pageSize;
		}

	}

	private class GetUserFollowersTask extends
			AsyncTask<UserFollowerParam, Void, List<UserItemFollowInfo>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<UserItemFollowInfo> doInBackground(
				UserFollowerParam... params) {
			List<UserItemFollowInfo> mMediaItems = null;
			try {
				// Runs on a worker thread. Any exception, including a null connection, is logged
				// and turns into a null result.
				mMediaItems = pantoOperations.getFollowersByUser(params[0].userId,
						params[0].pageNo, params[0].pageSize);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
			}

			return mMediaItems;
		}

		@Override
		protected void onPostExecute(List<UserItemFollowInfo> usersList) {
			// Null and empty pages are ignored, so a failed request or the end of the list adds
			// nothing.
			if (usersList != null && !usersList.isEmpty())
				addMoreUsers(usersList);

		}
	}

}
