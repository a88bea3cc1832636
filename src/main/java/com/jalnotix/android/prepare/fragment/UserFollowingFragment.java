/*
 * Lists the users that a given user follows, page by page, in a ListView that has an empty-state
 * view. newInstance puts the user id in the arguments. onCreate gets the API client from the app's
 * primary connection and an image loader. initView wires an endless-scroll listener whose append
 * callback passes the page number to onLoadMoreItems. That packs the id, page and page size into a
 * UserFollowingParam and runs GetUserFollowingTask, which fetches off the main thread and appends
 * any non-empty page to the adapter. Tapping a row opens MeActivity for that user.
 */
package com.jalnotix.android.prepare.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.user.UsersListViewAdapter;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.UserItemFollowInfo;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.List;

public class UserFollowingFragment extends Fragment {
	private	ArrayList<UserItemFollowInfo> mUserItems;
	private ImageLoader mImageLoader;
	/**
	 * Number of users asked for with each page number. It is sent unchanged on every fetch.
	 */
	private int mPageSize = 60;
	private PantoAsyncTasks pat;
	private PantoOperations pantoOperations;
	private UsersListViewAdapter mUsersListAdapter;
	private ListView mListView;
	private LinearLayout mEmptyView;
	/**
	 * The user id goes into the arguments of a new instance on every call, so each copy loads
	 * its own user's followings.
	 */
	public static UserFollowingFragment newInstance(Context context, long userId) {
		UserFollowingFragment fragment = new UserFollowingFragment();
		Bundle args = new Bundle();
		args.putLong("UserId", userId);
		fragment.setArguments(args);
		return fragment;
	}

	public UsersListViewAdapter getUsersListAdapter() {
		return mUsersListAdapter;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the connection lookup throws, the exception is dropped and pantoOperations stays
		// null. Every later fetch then throws inside doInBackground, returns null and adds no
		// rows.
		try {
			pantoOperations = MainApplication.getContext().getConnectionRepository()
					.findPrimaryConnection(PantoOperations.class).getApi();
			pat = new PantoAsyncTasks(pantoOperations);
		} catch (Exception e) {}
		mImageLoader = ScopeImageUtils.getImageLoader(getActivity());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view= View.inflate(getActivity(), R.layout.fragment_user_following,null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		mListView=(ListView)view.findViewById(R.id.user_list);
		mEmptyView = (LinearLayout) view.findViewById(R.id.ll_empty_view);
		// A new list and a new adapter are made each time the view is built, so a rebuilt view
		// starts empty and paging appends onto it.
		mUserItems = new ArrayList<>();
		mUsersListAdapter = new UsersListViewAdapter(getActivity(), mUserItems);
		mListView.setEmptyView(mEmptyView);
		mListView.setAdapter(mUsersListAdapter);
		mListView.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMoreAppend(int page, int totalItemsCount) {
				onLoadMoreItems(page);
			}

			@Override
			public void onLoadMoreInsert(int page, int totalItemsCount) {
				// No need for this
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading pauses during a fling and resumes on any other scroll state. Both
				// happen only when the loader exists and reports it is initialised.
				if(scrollState == SCROLL_STATE_FLING) {
					if(mImageLoader != null && mImageLoader.isInited()) {
						mImageLoader.pause();
					}
				} else {
					if(mImageLoader != null && mImageLoader.isInited()) {
						mImageLoader.resume();
					}
				}
			};

		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				FlurryAgent.logEvent("Select a following user");

				UserItemFollowInfo user = null;

				// An out-of-range position is caught and leaves user null, so such a tap opens
				// nothing.
				if(mUserItems != null) {
					try {
						user = mUserItems.get(position);
					} catch (IndexOutOfBoundsException e) {}

					if(user != null) {
						Intent intent = new Intent();
						intent.setClass(v.getContext(), MeActivity.class);
						// The user's id and avatar are passed under the keys UserId and MediaUrl.
						intent.putExtra("UserId", user.getId());
						intent.putExtra("MediaUrl", user.getAvatar());
						v.getContext().startActivity(intent);
					}
				}
			}
		});

	}

	private void onLoadMoreItems(int page) {
		// Reads the id that newInstance stored. The page number comes straight from the scroll
		// listener.
		getUserFollowing(new UserFollowingParam(getArguments().getLong("UserId"), page, mPageSize));
	}

	private void getUserFollowing(UserFollowingParam params) {
		// On API 11 and later the task runs on the shared thread pool, so several page fetches can
		// run at once. Older versions use plain execute.
		if(Build.VERSION.SDK_INT >= 11) {
			new GetUserFollowingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {

			new GetUserFollowingTask().execute(params);
		}
	}


	private void addMoreUsers(List<UserItemFollowInfo> usersList) {
		// Nothing is added when the view has not been built yet or when the page is null.
		if(mUsersListAdapter != null && usersList != null) {
			mUsersListAdapter.addUsers(usersList);
		}
	}

	private class GetUserFollowingTask extends AsyncTask<UserFollowingParam, Void, List<UserItemFollowInfo>> {

		@Override
		protected void onPreExecute() {}

		@Override
		protected List<UserItemFollowInfo> doInBackground(UserFollowingParam... params) {
			List<UserItemFollowInfo> list = null;
			try {
				// Only the first parameter is used. Any exception from the call is dropped and
				// yields null.
				list = pantoOperations.getFollowingsByUser(params[0].userId, params[0].pageNo,
						params[0].pageSize);

			} catch (Exception e) {}
			return list;
		}

		@Override
		protected void onPostExecute(List<UserItemFollowInfo> usersList) {
			// Null pages (from a failure) and empty pages add nothing, so the list stays as it
			// was.
			if(usersList == null || usersList.isEmpty()) {
			} else {
				addMoreUsers(usersList);
			}
		}
	}

	/**
	 * Carries one request's user id, page number and page size from onLoadMoreItems into the task.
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
}
