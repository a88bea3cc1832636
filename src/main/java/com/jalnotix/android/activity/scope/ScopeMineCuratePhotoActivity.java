/*
 * Shows one scope's media in two grids, the user's own media and nearby media, and lets the user
 * switch curation on or off for each tile. Pages for both grids are fetched through
 * pat.getJalnoTix. Its start and finish callbacks append results to the grid that asked and keep a
 * running-request count that drives the progress bar. Tile taps and the nearby switch each start a
 * background call on pantoOperations, and both adapters share the mediaToBeCurated list. On
 * leaving, the activity returns the scope and that list to its caller, but only if something
 * changed.
 */
package com.jalnotix.android.activity.scope;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoGetJalnoTixAsyncTaskCallback;
import com.jalnotix.android.customview.RoundImageView.RoundedSquareImageView;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.CurateMediaItem;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeSourceType;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeConstants;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScopeMineCuratePhotoActivity extends AsyncAppCompatWithTransitionActivity implements
		PantoGetJalnoTixAsyncTaskCallback {
	private static final String TAG = ScopeMineCuratePhotoActivity.class
			.getSimpleName();
	private GridView mGridView;
	private GridView mNearbyGridView;
	private TextView mLoadMore;
	private TextView mNearbyLoadMore;
	private Switch mNearbySwitch;
	private ScrollView mParentScrollView;

	private TextView mTitle;
	private ProgressBar mProgressBar;
	private ImageView mGoBack;

	/**
	 * Stays null if the connection lookup in onCreate throws, and getJalnoTix then does nothing,
	 * so neither grid loads.
	 */
	private PantoAsyncTasks pat;
	/**
	 * Read on background threads by CurateMediaTask and CurateAllMediaTask.
	 */
	private PantoOperations pantoOperations;

	private long mScopeId;
	private long mUserId;
	/**
	 * Backing list for the own-media adapter; mNearbySearchResult below plays the same role for
	 * the nearby adapter.
	 */
	private ArrayList<CurateMediaItem> mSearchResult = new ArrayList<CurateMediaItem>();
    private ArrayList<CurateMediaItem> mNearbySearchResult = new ArrayList<CurateMediaItem>();
	private Scope mScope;
    /**
     * One list given to both adapters and edited by both grids' click handlers; it is returned as
     * the MediaDetailsList extra, and a non-empty list is one of the two triggers for setting a
     * result.
     */
    protected List<CurateMediaItem> mediaToBeCurated = new ArrayList<CurateMediaItem>();
    private boolean mIsNearby = false;
    /**
     * Number of items asked for per page by the load-more buttons and by both scroll listeners.
     */
    private int mPageSize = 60;

    private ShareType mCurrentShareType = ShareType.PUBLIC;

	/**
	 * Universal Image Loader instance
	 */
	private ImageLoader mImageLoader;
	private EndlessScrollListener mGridEndlessScrollListener;
    private EndlessScrollListener mNearbyGridEndlessScrollListener;

	/**
	 * Set once in onCreate and sent unchanged with every page request of both grids.
	 */
	private Date mTimeStamp;

    private ScopeMineCuratePhotoListImageAdapter mMediaListAdapter;
    private ScopeMineCuratePhotoListImageAdapter mNearbyMediaListAdapter;

	/**
	 * Set only after the server confirms a source-type change, so the caller gets a result even
	 * when no tile was toggled.
	 */
	private boolean mScopeSourceTypeChanged = false;

	/**
	 * Counts page requests that have started but not finished; the progress bar is hidden only
	 * when it falls back to zero.
	 */
	private int mRunningAsyncTaskCount = 0;

	/**
	 * Starts the analytics session that onStop ends, so every visible period is one session.
	 */
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
	}

	@Override
	public void onStop() {
		super.onStop();
        FlurryAgent.onEndSession(this);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept so the scroll listeners can pause and resume image loading.
		mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());

		mTimeStamp = new Date();
		// Without shared preferences mUserId stays 0.
		if (mScopeUserSharedPreference != null) {
			mUserId = mScopeUserSharedPreference.getUserId();
		}

		// Without a Scope extra, mScopeId stays 0 and every request is sent with that id.
		mScope = (Scope) getIntent().getSerializableExtra("Scope");
		if (mScope != null) {
			mScopeId = mScope.getId();
            mIsNearby = (mScope.getSourceType() == ScopeSourceType.ALL);
		}

		setContentView(R.layout.scope_mine_curate_photo_activity_layout);

		mTitle = (TextView) findViewById(R.id.custom_actionbar_title);
		mGoBack = (ImageView) findViewById(R.id.custom_acitonbar_back);
		mProgressBar = (ProgressBar) findViewById(R.id.custom_actionbar_progressBar);

		mTitle.setText(getResources().getString(R.string.scope_mine_curate_photo_activity_title));
		// Shown from the start; it is hidden in the catch below when setup fails, or once running
		// requests drop to zero.
		mProgressBar.setVisibility(View.VISIBLE);

		mGridView = (GridView) findViewById(R.id.show_my_medium_result_gridview);
		mNearbyGridView = (GridView) findViewById(R.id.nearby_medium_result_gridview);
		mLoadMore = (TextView) findViewById(R.id.my_medium_load_more);
		mNearbyLoadMore = (TextView) findViewById(R.id.nearby_medium_load_more);
        mNearbySwitch = (Switch) findViewById(R.id.scope_nearby_photo_switch);

		// Each adapter gets its own result list but the same mediaToBeCurated list, so picks from
		// both grids collect in one place.
		mMediaListAdapter = new ScopeMineCuratePhotoListImageAdapter(
				ScopeMineCuratePhotoActivity.this, ScopeMineCuratePhotoListImageAdapter.CurateType.NOT_NEARBY, mSearchResult, mediaToBeCurated);
        mNearbyMediaListAdapter = new ScopeMineCuratePhotoListImageAdapter(
                ScopeMineCuratePhotoActivity.this, ScopeMineCuratePhotoListImageAdapter.CurateType.NEARBY, mNearbySearchResult, mediaToBeCurated);

		mGridView.setAdapter(mMediaListAdapter);
		mNearbyGridView.setAdapter(mNearbyMediaListAdapter);

        // The existing note here stands; the progress bar is hidden as well so it does not spin
        // forever.
        try {
            // On any failure pantoOperations and pat stay null. Loads are then skipped in
            // getJalnoTix.
            pantoOperations = getApplicationContext()
                    .getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(pantoOperations);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            mProgressBar.setVisibility(View.INVISIBLE);
        }

		mGridEndlessScrollListener = newGridScrollListener(false);
		mNearbyGridEndlessScrollListener = newGridScrollListener(true);

		mGridView.setOnScrollListener(mGridEndlessScrollListener);
        mNearbyGridView.setOnScrollListener(mNearbyGridEndlessScrollListener);

        // Click to load more
        mLoadMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Disabling the button blocks repeat taps while a load is pending. With items
                // present, selecting the last one moves the grid to its end, where the scroll
                // listener's append callback can request the next page. With an empty grid there
                // is nothing to scroll to, so page 0 is requested directly.
                mLoadMore.setEnabled(false);
                mGridEndlessScrollListener.setReady(true);
                if (mMediaListAdapter.getCount() > 0) {
                    mGridView.setSelection(mMediaListAdapter.getCount() - 1); // append
                } else {
                    onLoadMoreItems(mScopeId, false, mTimeStamp, 0, mPageSize); // first page
                }
            }
        });

        mNearbyLoadMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                mNearbyLoadMore.setEnabled(false);
                if (mNearbyGridEndlessScrollListener != null) {
                    mNearbyGridEndlessScrollListener.setReady(true);
                }
                if (mNearbyMediaListAdapter.getCount() > 0) {
                    mNearbyGridView.setSelection(mNearbyMediaListAdapter.getCount() - 1); // append

                } else {
                    onLoadMoreItems(mScopeId, true, mTimeStamp, 0, mPageSize); // first page
                }
            }
        });

        // A checked switch shows the nearby grid and asks the server for source type ALL. An
        // unchecked switch hides it and asks for USER.
        mNearbySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("nearby photo button tapped");
                if(mNearbySwitch.isChecked()) {
                    mNearbyGridView.setVisibility(View.VISIBLE);
                    mNearbyLoadMore.setVisibility(View.VISIBLE);
                    showScopeNearbyPhotos(mScopeId);
                } else {
                    mNearbyGridView.setVisibility(View.GONE);
                    mNearbyLoadMore.setVisibility(View.GONE);
                    hideScopeNearbyPhotos(mScopeId);
                }
            }
        });

		// The checkmark's visibility is the only toggle state read here. Turning a tile on tints
		// it, adds the item to mediaToBeCurated, marks it curated and sends the change to the
		// server. Turning it off reverses each step.
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                FlurryAgent.logEvent("curate my photo");
				if (mMediaListAdapter != null) {
                    CurateMediaItem mediaDetails = mMediaListAdapter.getItem(position);
					if (mediaDetails != null) {
						ImageView checkMark = (ImageView) view.findViewById(R.id.scope_photo_curated_checkmark);
                        RoundedSquareImageView image = (RoundedSquareImageView) view.findViewById(R.id.grid_image);
						if (checkMark.getVisibility() == View.VISIBLE) {
							checkMark.setVisibility(View.GONE);
                            image.setColorFilter(0x00000000);
                            mediaToBeCurated.remove(mediaDetails);
                            mediaDetails.setCurated(false);
                            curateMedia(mScopeId, mediaDetails.getId(), false, false);

						} else {
							checkMark.setVisibility(View.VISIBLE);
                            image.setColorFilter(0x64000000);
                            mediaToBeCurated.add(mediaDetails);
                            mediaDetails.setCurated(true);
                            curateMedia(mScopeId, mediaDetails.getId(), true, false);

						}
					}
				}
			}
		});

        mNearbyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                FlurryAgent.logEvent("curate nearby photo");
                if (mNearbyMediaListAdapter != null) {
                    CurateMediaItem mediaDetails = mNearbyMediaListAdapter.getItem(position);
                    if (mediaDetails != null) {
                        ViewGroup cellView = (ViewGroup) view;
                        // The checkmark is taken as the cell's third child rather than looked up
                        // by id, so this depends on the order of views in the nearby cell layout;
                        // no tint is applied here.
                        ImageView checkMark = (ImageView) cellView.getChildAt(2);
                        if (checkMark.getVisibility() == View.VISIBLE) {
                            checkMark.setVisibility(View.GONE);
                            mediaToBeCurated.remove(mediaDetails);
                            mediaDetails.setCurated(false);
                            curateMedia(mScopeId, mediaDetails.getId(), false, true);

                        } else {
                            checkMark.setVisibility(View.VISIBLE);
                            mediaToBeCurated.add(mediaDetails);
                            mediaDetails.setCurated(true);
                            curateMedia(mScopeId, mediaDetails.getId(), true, true);
                        }
                    }
                }
            }
        });

		mGoBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});



        // The switch starts checked only for a scope that has a location and source type ALL.
        // Setting it this way does not fire its click listener, so opening the screen sends no
        // source-type request.
        if(mScope != null && mScope.getLocation() != null && mScope.getSourceType() == ScopeSourceType.ALL) {
            mNearbyGridView.setVisibility(View.VISIBLE);
            mNearbySwitch.setChecked(true);
        } else {
            mNearbyGridView.setVisibility(View.GONE);
            mNearbyLoadMore.setVisibility(View.GONE);
            mNearbySwitch.setChecked(false);
        }
	}

	@Override
	protected void onActivityResult(final int requestCode,
									final int resultCode,
									final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// result of the single media screen
		if (requestCode == ScopeConstants.SINGLE_MEDIA_ACTIVITY_MEDIA_UPDATE_REQUEST && resultCode == RESULT_OK) {

			int isScopeSingleMediaRemoved = data
					.getIntExtra("SingleMediaActivityMediaRemoveResult", -1);
			if (isScopeSingleMediaRemoved == 0) {
				List<CurateMediaItem> removedentries = (List<CurateMediaItem>) data
						.getSerializableExtra("RemovedMedia");
				removeEntries(removedentries);
			}

		}

	}

	/** Override on back pressed */
	@Override
	public void onBackPressed() {

		// The result must be set before the activity finishes, so returnIntent runs before the
		// superclass handling.
		returnIntent();

		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				onBackPressed();

				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * When nothing was toggled and the source type did not change, no result is set and the caller
	 * sees the platform default. Whatever reads this result must use these exact extra keys.
	 */
	private void returnIntent() {
		if (! mediaToBeCurated.isEmpty() || mScopeSourceTypeChanged) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("ScopeCuratePhotoResutl", 0);
			resultIntent.putExtra("Scope", mScope);
			resultIntent.putExtra("MediaDetailsList", (ArrayList) mediaToBeCurated);

			setResult(RESULT_OK, resultIntent);
		}

		finish();
	}

	/**
	 * A listener to be invoked when a grid reaches the end. The own-media grid requests with
	 * isNearby false, the nearby grid with true.
	 */
	private EndlessScrollListener newGridScrollListener(final boolean isNearby) {
		return new EndlessScrollListener() {
			@Override
			public void onLoadMoreAppend(int page, int totalItemsCount) {

				onLoadMoreItems(mScopeId, isNearby, mTimeStamp, page, mPageSize);
			}

			@Override
			public void onLoadMoreInsert(final int page,
					final int totalItemsCount) {

			}

			@Override
			public void onScrollStateChanged(final AbsListView view,
											 final int scrollState) {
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
	}

    /**
     * Plain pass-through to getJalnoTix, kept as the single entry point for the buttons and the
     * scroll listeners.
     */
    private void onLoadMoreItems(Long scopeId, boolean isNearby, Date timeStamp, Integer page, Integer size) {


        getJalnoTix(scopeId, isNearby, timeStamp, page, size);

    }

	/**
	 * Called when a page request starts; paired with onGetJalnoTixAsyncTaskFinished, which lowers
	 * the count again.
	 */
	@Override
	public void onGetJalnoTixAsyncTaskStart() {
		mProgressBar.setVisibility(View.VISIBLE);
		mRunningAsyncTaskCount++;

	}

	@Override
	public void onGetJalnoTixAsyncTaskFinished(
			final List<CurateMediaItem> result, boolean isNearby) {
		// Null or empty results add nothing but still decrement the count. Nearby media go to the
		// nearby grid.
		if (result != null && !result.isEmpty()) {

			if (isNearby) {
				updateNearbyMediaGridList(result);
			} else {
				updateMediaGridList(result);
			}
		}
		// Example: both grids load at once, so the count goes 2, then 1, and only the second
		// finish (reaching 0) hides the bar.
		mRunningAsyncTaskCount--;
		if (mRunningAsyncTaskCount == 0) {
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Passes this activity as the callback, so the start and finish methods above receive the
	 * results.
	 */
	void getJalnoTix(Long scopeId, boolean isNearby, Date timeStamp, Integer page,
			Integer size) {
		if (pat != null) {
			pat.getJalnoTix(this, scopeId, isNearby, timeStamp, page, size);
		}
	}

	/**
	 * From API 11 the thread-pool executor lets several taps run in parallel instead of queueing
	 * on the default serial executor. The grid and mediaToBeCurated have already changed by the
	 * time this runs, and the request's outcome does not touch them.
	 */
	void curateMedia(long scopeId, long mediaId, boolean isCurated, boolean isNearby) {
		if (Build.VERSION.SDK_INT >= 11) {
			new CurateMediaTask(scopeId, mediaId, isCurated, isNearby)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new CurateMediaTask(scopeId, mediaId, isCurated, isNearby)
					.execute();
		}

	}

	/**
	 * Async task to set media curation
	 *
	 */
	private class CurateMediaTask extends AsyncTask<Void, Void, Boolean> {
		private long scopeId;
		private long mediaId;
		private boolean isCurated;
        private boolean isNearby;

		CurateMediaTask(long scopeId, long mediaId, boolean isCurated, boolean isNearby) {
			this.scopeId = scopeId;
			this.mediaId = mediaId;
			this.isCurated = isCurated;
            this.isNearby = isNearby;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean result = null;

			try {
				// Any exception is logged and turned into a null result, which onPostExecute
				// ignores.
				result = pantoOperations.curateMediaForScope(scopeId, mediaId, isCurated, isNearby);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
		}
	}

	/**
	 * isCurated true asks for source type USER and false asks for ALL; the same executor choice as
	 * in curateMedia applies.
	 */
	void curateAllMedia(long scopeId, boolean isCurated) {
		if (Build.VERSION.SDK_INT >= 11) {
			new CurateAllMediaTask(scopeId, isCurated)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new CurateAllMediaTask(scopeId, isCurated)
					.execute();
		}

	}
	/**
	 * Async task to set media curation for all
	 *
	 */
	private class CurateAllMediaTask extends AsyncTask<Void, Void, Boolean> {

		private long scopeId;
		private boolean isCurated;
		private ScopeSourceType sourceType;

		/**
		 * Example: hideScopeNearbyPhotos passes true, giving USER; showScopeNearbyPhotos passes
		 * false, giving ALL.
		 */
		CurateAllMediaTask(long scopeId, boolean isCurated) {
			this.scopeId = scopeId;
			this.isCurated = isCurated;

			if(isCurated)
				sourceType = ScopeSourceType.USER;
			else
				sourceType = ScopeSourceType.ALL;

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			Boolean result = null;

			try {
				// Any exception is logged and yields null, so onPostExecute changes nothing.
				result = pantoOperations.updateScopeSourceType(scopeId, sourceType);
			} catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage(), e);
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {

			// Only a confirmed true result changes local state. Updating mScope means the Scope
			// extra returned on exit carries the new source type, and switching to ALL also
			// scrolls the nearby grid back to its first item.
			if (result != null && result.equals(true)) {

				mScopeSourceTypeChanged = true;
				if(mScope != null) {
					mScope.setSourceType(sourceType);
				}

				if(sourceType == ScopeSourceType.ALL) {
					mNearbyGridView.setSelection(0);
				}

			}
		}
	}



	/**
	 * Hiding nearby photos maps to curateAllMedia with true, which requests source type USER.
	 */
	private void hideScopeNearbyPhotos(long scopeId) {
        curateAllMedia(scopeId, true);
	}

    private void showScopeNearbyPhotos(long scopeId) {
        curateAllMedia(scopeId, false);
    }

	/**
	 * Appends a page of results to the own-media adapter; a null adapter or null list is ignored.
	 */
	private void updateMediaGridList(final List<CurateMediaItem> result) {
		if (mMediaListAdapter != null) {
			if (result != null) {
				mMediaListAdapter.addEntries(result);
			}
		}
	}

    private void updateNearbyMediaGridList(final List<CurateMediaItem> result) {
        if (mNearbyMediaListAdapter != null) {
            if (result != null) {
                mNearbyMediaListAdapter.addEntries(result);
            }
        }
    }

	/**
	 * Returns null when the own-media adapter does not exist.
	 */
	public List<CurateMediaItem> getAllEntries() {

		return mMediaListAdapter == null ? null : mMediaListAdapter.getEntries();
	}

	/**
	 * Works on the own-media adapter only; the nearby grid is left as it is.
	 */
	public void removeEntries(final List<CurateMediaItem> removedEntries) {
		if (mMediaListAdapter != null) {
			if (removedEntries != null) {
				mMediaListAdapter.removeEntries(removedEntries);
			}
		}

	}

	/**
	 * Sizes a grid to show every row without scrolling, by measuring the first cell at a width of
	 * at most width/columns. That height is multiplied by the number of rows, and one vertical
	 * spacing is added at the bottom.
	 */
	public void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
		if (gridView == null) {
			return;
		}

		if (columns <= 0) {
			return;
		}

		ListAdapter listAdapter = gridView.getAdapter();
		if (listAdapter != null) {

			int items = listAdapter.getCount();
			int totalHeight = 0;
			int width = gridView.getWidth();

			int desiredWidth = View.MeasureSpec.makeMeasureSpec(width / columns,
					View.MeasureSpec.AT_MOST);
			View listItem = null;

			listItem = listAdapter.getView(0, null, gridView);

			if (listItem != null) {
				listItem.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
				totalHeight = listItem.getMeasuredHeight();

				if (items > columns) {
					// items / columns is integer division done before the float conversion, and a
					// remainder adds one row. Example: 7 items in 3 columns gives 2, plus 1 for
					// the remainder, so 3 rows. With items no more than columns, one row is used.
					float x = items / columns;
					int count = (int) (x + (items % columns > 0 ? 1 : 0));
					totalHeight = totalHeight * count;
				}

				totalHeight += gridView.getVerticalSpacing(); // add padding at
																// bottom

				ViewGroup.LayoutParams params = gridView.getLayoutParams();
				if (params != null) {
					params.height = totalHeight;
					gridView.setLayoutParams(params);
				}
			}
		}
	}

	/**
	 * centre the Action Bar title
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void centerActionBarTitle() {
		int titleId = 0;

		// The platform action-bar title id is looked up by name only on API 11 and up; a result of
		// 0 means it was not found, and nothing changes.
		if (Build.VERSION.SDK_INT >= 11) {
			titleId = getResources().getIdentifier("action_bar_title", "id",
					"android");
		}

		if (titleId > 0) {
			TextView titleTextView = (TextView) findViewById(titleId);

			DisplayMetrics metrics = getResources().getDisplayMetrics();

			// The cast assumes the title sits in a LinearLayout. It is stretched to the full
			// screen width and its text centred, so the title sits in the middle of the display.
			LinearLayout.LayoutParams txvPars = (LinearLayout.LayoutParams) titleTextView
					.getLayoutParams();
			txvPars.gravity = Gravity.CENTER_HORIZONTAL;
			txvPars.width = metrics.widthPixels;

			titleTextView.setLayoutParams(txvPars);
			titleTextView.setGravity(Gravity.CENTER);
		}
	}

}
