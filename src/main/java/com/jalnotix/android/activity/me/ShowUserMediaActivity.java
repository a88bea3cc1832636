/*
 * Shows one user's photos in a paged grid: each page of mPageSize items is fetched off the main
 * thread by GetMyMediumTask and appended to ShowUserMediaListImageAdapter, which holds the loaded
 * list. Endless scrolling requests the next page, and a swipe refresh re-requests page 0, which
 * clears the grid before the new results are added. Comparing the shown user's id with the
 * viewer's own id picks both the title and the server call: own photos or another user's public
 * ones. Tapping a cell opens SingleMediaActivity with the tapped page, and its result removes or
 * replaces the matching entries in the adapter.
 */
package com.jalnotix.android.activity.me;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeConstants;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import org.springframework.social.connect.Connection;

import java.util.ArrayList;
import java.util.List;

public class ShowUserMediaActivity extends AsyncAppCompatWithTransitionActivity
{

	/**
	 * mSearchResult is never assigned here, so the adapter starts with null entries and takes the
	 * first nonempty page as its list.
	 */
	private ArrayList<ImageInfo> mSearchResult;

	private Toolbar mToolbar;
	private ShowUserMediaListImageAdapter mMediaListAdapter;

	private EndlessScrollListener mEndlessScrollListener;
	/**
	 * Count of pages known to be loaded, passed on to SingleMediaActivity; a refresh resets it to
	 * 1 and each append raises it to at least page + 1.
	 */
	private int mLoadedPage = 0;

	/**
	 * Items per request, and also the divisor that maps a grid position to a page and an offset
	 * within that page.
	 */
	private int mPageSize = 60;

	private GridView mSearchResultGridView;

	private ImageLoader mImageLoader;

	private final static String TAG = "ShowUserMediumActivity";

	private long mUserId;
	private String mUserName;

	/**
	 * Stays 0 when the preferences object is null, so the own-photos branches then match only a
	 * user id of 0.
	 */
	private long mMyId;

	@SuppressWarnings("unused")
	private ShareType mCurrentShareType = ShareType.PUBLIC;

	private SwipeRefreshLayout mSwipeRefreshLayout;

	private PantoOperations pantoOperations;

	@Override
	public void onStart()
	{
		super.onStart();
		// Flurry sessions bracket the visible period: one starts here and ends in onStop.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// For universalImageLoader
		mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());
		if (null != mScopeUserSharedPreference)
		{
			mMyId = mScopeUserSharedPreference.getUserId();
		}
		setContentView(R.layout.me_show_my_medium_activity_layout);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.me_scope_swiperefresh);
		// Set the color scheme of the SwipeRefreshLayout
		mSwipeRefreshLayout.setColorSchemeResources(R.color.pantoblue3);
		// The pull-down indicator comes to rest 100dp below its start, converted to pixels for
		// this screen.
		mSwipeRefreshLayout.setProgressViewEndTarget(true,
				ScopeUtils.convertDpToPixel(100f, getBaseContext()));

		mSearchResultGridView = (GridView) findViewById(R.id.show_my_medium_result_gridview);

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationIcon(R.drawable.ic_action_previous_item);
		mToolbar.setTitleTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));

		// Create an empty adapter we will use to display the loaded data.
		mMediaListAdapter = new ShowUserMediaListImageAdapter(getBaseContext(), mSearchResult);
		mSearchResultGridView.setAdapter(mMediaListAdapter);
		mSearchResultGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
			}
		});
		Intent i = getIntent();
		// A missing UserId extra gives -10, and the >= 0 checks then block every fetch for this
		// screen.
		mUserId = i.getLongExtra("UserId", -10L);
		mUserName = i.getStringExtra("UserName");

		// Own photos get a fixed title; for anyone else the name takes one of two suffix strings,
		// chosen by whether it ends in s or S, and a null name leaves the title unset.
		if (mUserId == mMyId && getSupportActionBar() != null)
		{
			getSupportActionBar()
					.setTitle(getResources().getString(R.string.me_activity_show_my_photos));
		} else
		{
			if (mUserName != null && getSupportActionBar() != null)
			{
				getSupportActionBar().setTitle(
						mUserName
								+ (!mUserName.endsWith("s") && !mUserName.endsWith("S") ? getResources()
										.getString(R.string.me_activity_show_others_photos_name_end_without_s)
										: getResources()
												.getString(R.string.me_activity_show_others_photos_name_end_with_s)));
			}
		}

		// Get pantoService
		try
		{
			// If this lookup throws, pantoOperations stays null. Each fetch then fails inside the
			// task's catch and is treated as an empty result, without the no-photos message.
			Connection<PantoOperations> primaryConnection = getApplicationContext().getConnectionRepository()
					.findPrimaryConnection(PantoOperations.class);
			pantoOperations = primaryConnection.getApi();
		} catch (Exception expt)
		{
			Log.e(TAG, "Primary connection lookup failed", expt);
		}

		// Set up our SwipeRefreshLayout
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			/**
			 * Called when a swipe gesture triggers a refresh.
			 */
			@Override
			public void onRefresh()
			{
				initiateRefresh();
			}
		});

		// The listener drives paging: its append callback fetches the given page, and
		// onRefreshComplete clears its loading flag once a fetch ends.
		mEndlessScrollListener = new EndlessScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Image loading is paused during a fling and resumed for every other scroll state,
				// so no new image loads start while the grid flings.
				if (scrollState == SCROLL_STATE_FLING)
				{
					if (mImageLoader != null && mImageLoader.isInited())
					{
						mImageLoader.pause();
					}
				} else
				{
					if (mImageLoader != null && mImageLoader.isInited())
					{
						mImageLoader.resume();
					}
				}
			}

			@Override
			public void onLoadMoreAppend(int page, int totalItemsCount)
			{
				if (mUserId >= 0)
				{
					onLoadMoreItems(mUserId, page, mPageSize);
					// mLoadedPage only grows here: page 2 sets it to 3, and a later call for page
					// 1 leaves it at 3.
					if (mLoadedPage < page + 1)
						mLoadedPage = page + 1;
				}
			}

			@Override
			public void onLoadMoreInsert(int page, int totalItemsCount)
			{
			}
		};

		mSearchResultGridView.setOnScrollListener(mEndlessScrollListener);

		mSearchResultGridView.setOnItemClickListener(new GridView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
			{
				Intent intent = new Intent();
				intent.setClass(view.getContext(), SingleMediaActivity.class);
				intent.putExtra(
						"SingleeMediaOperationType",
						mUserId == mMyId ? SingleMediaActivity.SingleMediaOperationType.MYMEDIUM
								: SingleMediaActivity.SingleMediaOperationType.OTHERSMEDIUM);
				intent.putExtra("MediaSearchId", mUserId);
				// The position is split by page size: with 60 per page, tapped position 130 is
				// page 2 (130 / 60) at offset 10 (130 % 60).
				intent.putExtra("Position", position % mPageSize);
				// getCurrentPageEntries receives the whole loaded list with the page size and
				// position; its result is cast to ArrayList so the Serializable putExtra overload
				// is used.
				intent.putExtra("MediaDetailsSerialized", (ArrayList<ImageInfo>) (SingleMediaActivity
						.getCurrentPageEntries(getAllEntries(), mPageSize, position)));
				intent.putExtra("MediaDetailsPageSize", mPageSize);
				intent.putExtra("MediaDetailsLoadedPage", mLoadedPage);
				intent.putExtra("MediaDetailsCurrentPage", position / mPageSize);
				startActivityForResult(intent, ScopeConstants.SINGLE_MEDIA_ACTIVITY_MEDIA_UPDATE_REQUEST);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ScopeConstants.SINGLE_MEDIA_ACTIVITY_MEDIA_UPDATE_REQUEST && resultCode == Activity.RESULT_OK)
		{
			// Each change is signalled by an int extra equal to 0; a missing extra reads as -1 and
			// is ignored. Removals are applied before updates.
			if (data.getIntExtra("SingleMediaActivityMediaRemoveResult", -1) == 0)
			{
				removeEntries((List<ImageInfo>) data.getSerializableExtra("RemovedMedia"));
			}
			if (data.getIntExtra("SingleMediaActivityMediaUpdateResult", -1) == 0)
			{
				updateEntries((List<ImageInfo>) data.getSerializableExtra("UpdatedMedia"));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res = false;
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				res = true;
				break;
			default:
				res = super.onOptionsItemSelected(item);
				break;
		}
		return res;
	}

	private void initiateRefresh()
	{
		// A refresh restarts from page 0; mLoadedPage is reset to 1 at once, before the fetch
		// finishes, and onPostExecute clears the adapter when that page arrives.
		if (mUserId >= 0)
		{
			onLoadMoreItems(mUserId, 0, mPageSize);
			mLoadedPage = 1;
		}
	}

	/**
	 * When loading is complete, this method must be called in order to
	 * reset the loading state and hide the refresh indicator
	 */
	private void onRefreshComplete()
	{
		// Runs after every fetch, empty or failed ones included, so the scroll listener can
		// request the next page again.
		mEndlessScrollListener.setLoading(false);
		if (mSwipeRefreshLayout.isRefreshing())
		{
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	private void onLoadMoreItems(Long userId, Integer page, Integer size)
	{
		// Get more search results
		getUserMeida(userId, page, size);
	}

	void getUserMeida(Long userId, Integer page, Integer size)
	{
		// From API 11, execute() runs tasks one at a time, so the thread pool executor lets
		// fetches run side by side; a refresh and an append may then finish in either order.
		if (Build.VERSION.SDK_INT >= 11)
			new GetMyMediumTask(userId, page, size).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			new GetMyMediumTask(userId, page, size).execute();
	}

	/**
	 * Each task keeps its own user id, page and size, so the result handling knows whether it
	 * fetched page 0.
	 */
	private class GetMyMediumTask extends AsyncTask<Void, Void, List<ImageInfo>>
	{
		private Long userId;
		private Integer page;
		private Integer size;

		GetMyMediumTask(Long userId, Integer page, Integer size)
		{
			this.userId = userId;
			this.page = page;
			this.size = size;
		}

		@Override
		protected void onPreExecute()
		{
			// nothing
		}

		@Override
		protected List<ImageInfo> doInBackground(Void... params)
		{
			// getting the images
			List<ImageInfo> entries = null;
			try
			{
				// userId is a Long and mMyId a long, so this compares numeric values after
				// unboxing. A null pantoOperations or a failed call ends in the catch below, and
				// the task returns null.
				if (userId == mMyId)
					entries = pantoOperations.getMyPhotos(page, size);
				else
					entries = pantoOperations.getUserPublicPhotos(userId, page, size);
			} catch (Exception ex)
			{
				Log.e(TAG, ex.getLocalizedMessage(), ex);
			}
			// returned value will be passed to onPostExecute
			return entries;
		}

		@Override
		protected void onPostExecute(List<ImageInfo> result)
		{
			// Clearing only for page 0 makes a refresh replace the grid, while later pages are
			// appended.
			if (page == 0 && mMediaListAdapter != null)
			{
				mMediaListAdapter.clear();
			}
			if (result == null || result.size() == 0)
			{
				// The no-photos toast appears only for an empty first page.
				if (page == 0 && pantoOperations != null)
				{
					Toast.makeText(
							getBaseContext(),
							getResources().getString(R.string.show_my_medium_activity_no_medium_found),
							Toast.LENGTH_SHORT).show();
				}
			} else
			{
				updateMediaGridList(result);
			}
			onRefreshComplete();
		}
	}

	private void updateMediaGridList(List<ImageInfo> result)
	{
		if (null != result && null != mMediaListAdapter)
		{
			mMediaListAdapter.addEntries(result);
		}
	}

	public List<ImageInfo> getAllEntries()
	{
		// Null until the adapter exists; the adapter's own list stays null until the first
		// nonempty page arrives.
		return null == mMediaListAdapter ? null : mMediaListAdapter.getEntries();
	}

	public void removeEntries(List<ImageInfo> removedEntries)
	{
		if (null != mMediaListAdapter && null != removedEntries)
		{
			mMediaListAdapter.removeEntries(removedEntries);
		}
	}

	public void updateEntries(List<ImageInfo> updatedEntries)
	{
		if (null != mMediaListAdapter && null != updatedEntries)
		{
			mMediaListAdapter.updateEntries(updatedEntries);
		}
	}
	
}
