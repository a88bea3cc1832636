/*
 * Shows a grid of media found for one hashtag, which is read from the launching intent's "Hashtag"
 * extra and used as the toolbar title. Result pages are requested through searchPhoto: by the
 * endless scroll listener as the user nears the bottom, or from page 0 on pull-to-refresh.
 * onCreate itself issues no search. The async task reports back through the
 * PantoSearchMediaByTagAsyncTaskCallback methods; the finish and cancel callbacks both close the
 * dialog and end the loading and refresh states. Tapping a cell opens SingleMediaActivity with the
 * tapped item's page and its offset within that page.
 */
package com.jalnotix.android.activity.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.me.ShowUserMediaListImageAdapter;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoSearchMediaByTagAsyncTaskCallback;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeConstants;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HashtagSearchResultActivity extends
		AsyncAppCompatWithTransitionActivity implements
		PantoSearchMediaByTagAsyncTaskCallback {
	private static final String TAG = HashtagSearchResultActivity.class
			.getSimpleName();

	private User mCurrentUser;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	protected GridView mMediaGridView;

	protected ShowUserMediaListImageAdapter mImageAdapter;
	protected DisplayImageOptions mDisplayOptionsAvatar;

	protected Intent mIntent;
	/**
	 * Number of result pages held in the adapter. It is reset to 0 when page 0 arrives, set to
	 * pageNo + 1 after each non-empty page, and handed to SingleMediaActivity.
	 */
	private int mLoadedPage = 0;
	private int mPageSize = 50;
	/**
	 * Taken once here and sent with every page request and to SingleMediaActivity, so all pages,
	 * refreshes included, share one query time.
	 */
	private Date mTimeStamp;

	private EndlessScrollListener mEndlessScrollListener;
	private PantoAsyncTasks.SearchMediaByTagTask mSearchMediaByTagTask;
	private String mHashtag;
	private ImageLoader mImageLoader;
	private Toolbar mToolbar;
	private ArrayList<ImageInfo> mSearchResult;

	private long mMyUserId;

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent
				.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTimeStamp = new Date();

		// Save the current userid to find out which user is me (if applicable)
		if (mScopeUserSharedPreference != null) {
			mMyUserId = mScopeUserSharedPreference.getUserId();
		}

		setContentView(R.layout.me_show_my_medium_activity_layout);

		// If no primary connection can be found, the exception is swallowed and pantoOperations
		// keeps its previous value.
		try {
			pantoOperations = getApplicationContext().getConnectionRepository()
					.findPrimaryConnection(PantoOperations.class).getApi();
		} catch (Exception e) {
			// fail silently
		}

		mIntent = getIntent();
		mHashtag = mIntent.getStringExtra("Hashtag");
		mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());
		// Shows the default avatar while loading, for empty URIs and on failure. Decodes as
		// RGB_565 (2 bytes per pixel instead of 4), caches on disk only and rounds corners with a
		// 95 dp radius.
		mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.avatar_default)
				.showImageForEmptyUri(R.drawable.avatar_default)
				.showImageOnFail(R.drawable.avatar_default)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(false).cacheInMemory(false)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(
						ScopeUtils.convertDpToPixel(95, getBaseContext()))).handler(new Handler())
				.build();
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.me_scope_swiperefresh);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.primary);
		mSwipeRefreshLayout.setProgressViewEndTarget(true,ScopeUtils.convertDpToPixel(100, getBaseContext()));
		mMediaGridView = (GridView) findViewById(R.id.show_my_medium_result_gridview);
		// setup my toolbar
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mToolbar.setNavigationIcon(R.drawable.ic_action_previous_item);
		mToolbar.setTitleTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
		getSupportActionBar().setTitle(mHashtag);

		mImageAdapter = new ShowUserMediaListImageAdapter(getBaseContext(),
				mSearchResult);

		mMediaGridView.setAdapter(mImageAdapter);
		mMediaGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						Intent intent = new Intent();
						intent.setClass(getBaseContext(),
								SingleMediaActivity.class);
						intent.putExtra("SingleeMediaOperationType",
								SingleMediaActivity.SingleMediaOperationType.TAGSEARCH);
						intent.putExtra("MediaSearchId", mMyUserId);
						intent.putExtra("SearchTag", mHashtag);
						intent.putExtra("TimeStamp", mTimeStamp.getTime());
						// Offset within the page: with a page size of 50, grid position 123 gives
						// offset 23, and below, current page 123 / 50 = 2.
						int adjustedPosition = position;
						adjustedPosition %= mPageSize;
						intent.putExtra("Position", adjustedPosition);
						// Only the entries of the tapped item's page are passed, cut from the
						// adapter's entries by getCurrentPageEntries.
						intent.putExtra(
								"MediaDetailsSerialized",
								(ArrayList<ImageInfo>) SingleMediaActivity
										.getCurrentPageEntries(
												mImageAdapter.getEntries(),
												mPageSize, position));
						intent.putExtra("MediaDetailsPageSize", mPageSize);
						intent.putExtra("MediaDetailsLoadedPage", mLoadedPage);
						intent.putExtra("MediaDetailsCurrentPage", position
								/ mPageSize);
						startActivityForResult(intent, ScopeConstants.SINGLE_MEDIA_ACTIVITY_MEDIA_UPDATE_REQUEST);
					}
				});
		// Reload the first page of results when the user pulls to refresh
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				initiateRefresh();
			}
		});

		// This the handler for when user scrolls down past bottom of list
		// The next page of hashtag search results is loaded.
		mEndlessScrollListener = new EndlessScrollListener() {
			@Override
			public void onLoadMoreAppend(int page, int totalItemsCount) {
				searchPhoto(page, mPageSize);
			}

			@Override
			public void onLoadMoreInsert(int page, int totalItemsCount) {
				// Nothing here now
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image loading is paused during a fling and resumed in every other scroll state,
				// but only once the loader has been initialised.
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
		};
		mMediaGridView.setOnScrollListener(mEndlessScrollListener);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onSearchMediaByTagAsyncTaskStart(int pageNo) {
		// The blocking dialog appears only for a first page into an empty grid, so a refresh over
		// existing results shows just the swipe spinner.
		if (pageNo == 0
				&& (mImageAdapter == null || mImageAdapter.isEmpty())) {
			showProgressDialog(getString(R.string.general_loading_message));
		}
	}

	@Override
	public void onSearchMediaByTagAsyncTaskFinished(List<ImageInfo> mediaList,
			int pageNo) {
		// A page-0 result replaces everything: entries are cleared and the page count reset before
		// the new list is added.
		if ((pageNo == 0) && (mImageAdapter != null)) {
			mImageAdapter.clear();
			mLoadedPage = 0;
		}
		if (mediaList != null && !mediaList.isEmpty()) {
			if (mImageAdapter != null) {
				mImageAdapter.addEntries(mediaList);
				// For example, a non-empty page 2 sets mLoadedPage to 3, while an empty later page
				// leaves it unchanged.
				mLoadedPage = pageNo + 1;
			}
		} else if (pageNo == 0) {
			ScopeUtils.toast(
					getString(R.string.show_my_medium_activity_no_medium_found),
					getBaseContext());
		}
		dismissProgressDialog();
		onRefreshComplete();
	}

	@Override
	public void onProgressChanged(int progress) {
	}

	@Override
	public void onSearchMediaByTagAsyncTaskCancelled(int pageNo,
			boolean showConnectionTimeOut) {
		// Cancellation clears the dialog and loading states the same way a finished search does,
		// leaving the entries untouched.
		dismissProgressDialog();
		onRefreshComplete();
	}

	private void searchPhoto(final int pageNo, final int pageSize) {
		// When pat or the hashtag is null, no request is made.
		if ((pat != null) && (mHashtag != null)) {
			mSearchMediaByTagTask = pat.searchMeidaByTag(this, mHashtag,
					mTimeStamp, pageNo, pageSize);
		}
	}

	private void initiateRefresh() {
		// A refresh always restarts from page 0 with the original timestamp, so the finish
		// callback clears the grid before adding results.
		searchPhoto(0, mPageSize);
	}

	private void onRefreshComplete() {
		// Remove the load more when data is refreshed
		mEndlessScrollListener.setLoading(false);
		// Stops the pull-to-refresh spinner only when one is showing.
		if (mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}
}
