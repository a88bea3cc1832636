/*
 * Shows a paged staggered grid of media for one feature item, named by the FeatureId and
 * FeatureItem extras. GetFeatureMediumTask fetches pages of mPageSize items through
 * pantoOperations, with an optional location filter. Pull-to-refresh asks for page 0, which clears
 * the grid, and the endless scroll listener asks for later pages. Page 0 renews mTimeStamp, and
 * later pages reuse it, so paging stays consistent. A tapped tile opens SingleMediaActivity with
 * the page that contains it, and the result it returns removes or updates grid entries. While
 * resumed, a local broadcast receiver marks incoming notifications on the control panel.
 */
package com.jalnotix.android.activity.homepage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.activity.scope.JalnoTixStaggeredImageAdapter;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoReportAsyncTaskCallback;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.StaggeredGridView.StaggeredGridView;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.client.Exception.PantoClientException;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.FeatureItem;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.ReportReason;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeConstants;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 show the images of a media, it can be a featured image, a hot image, an image posted by user and other public images;
 */
public class ShowFeatureMediaActivity extends
        AsyncAppCompatWithTransitionActivity implements
        PantoReportAsyncTaskCallback {
    private static final String TAG = "ShowFeatureMedium";
    private Toolbar mToolbar;
    private ControlPanel mControlPanel;
    private PantoAsyncTasks pat;
    private PantoOperations pantoOperations;
    private Date mTimeStamp; // the time stamp when retrieve the functions,
                                // used for data consistence among the pages
    protected JalnoTixStaggeredImageAdapter mStaggeredImageAdapter; // StaggeredAdapter
    private StaggeredGridView mSearchResultStaggeredGridView;
    private ArrayList<ImageInfo> mSearchResult = new ArrayList<ImageInfo>();
    /**
     * Grows to page + 1 for the highest page the scroll listener has asked for, and is handed to
     * SingleMediaActivity as the loaded-page count.
     */
    private int mLoadedPage = 0;
    /**
     * Sets the request size and also splits a grid position into page and offset when a tile is
     * tapped.
     */
    private int mPageSize = 18;
    private ShareType mCurrentShareType = ShareType.PUBLIC;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EndlessScrollListener mEndlessScrollListener;
    private ImageLoader mImageLoader;
    /**
     * Static and shared by all instances. It is false from onResume until onStop.
     */
    public static Boolean inBackground = true;
    private BroadcastReceiver mNotificationReceiver;
    private long mFeatureId;
    private FeatureItem mFeatureItem;
    
    /**
     * Comes from an intent extra. When no stored location exists, mLat and mLng stay 0 even with
     * this flag set.
     */
    private boolean mIsByLocation = false;
    private double mLat, mLng;
    /**
     * Sent with location-based queries only.
     */
    private double mRadius = 300;

    /**
     * mMyId comes from the user preferences when they are present.
     */
    private long mMyId, mUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());
        if (mScopeUserSharedPreference != null) {
            mMyId = mScopeUserSharedPreference.getUserId();
        }
        Intent intent = getIntent();
        // Falls back to the field's current value, 0, when the extra is missing.
        mFeatureId = intent.getLongExtra("FeatureId", mFeatureId);
        mFeatureItem = (FeatureItem) intent.getSerializableExtra("FeatureItem");
        mIsByLocation = intent.getBooleanExtra("FeatureMediaByLoation", mIsByLocation);
        // getLocation is read three times here, and the coordinates are taken only when it is
        // non-null.
        if (mIsByLocation && ScopeUserSharedPreference.getLocation() != null) {
            mLat = ScopeUserSharedPreference.getLocation().getLatitude();
            mLng = ScopeUserSharedPreference.getLocation().getLongitude();
        }

        // If the connection lookup fails, pantoOperations and pat stay null. reportMedia checks
        // pat before using it.
        try {
            // get the panto operations
            pantoOperations = getApplicationContext()
                    .getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(pantoOperations);
        } catch (Exception e) {

        }
        // Seeds the timestamp so pages loaded before any refresh share one snapshot.
        mTimeStamp = new Date();
        setContentView(R.layout.show_feature_medium_activity_layout);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mControlPanel = (ControlPanel) findViewById(R.id.controlPanel);
        if (mControlPanel != null) {
            mControlPanel.updateSelectedButton(ControlButton.HOME);
        }
        // Initializing Toolbar and setting it as the actionbar
        setSupportActionBar(mToolbar);

        // Valid only because setSupportActionBar was called just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mToolbar.setNavigationIcon(R.drawable.ic_action_previous_item);
        mToolbar.setTitleTextColor(ContextCompat.getColor(getBaseContext(),
                R.color.white));
        // This generic title stays only when no FeatureItem extra was passed. Otherwise the item
        // label replaces it.
        getSupportActionBar().setTitle(
                getResources().getString(R.string.comment_activity_title));
        if (mFeatureItem != null) {
            getSupportActionBar().setTitle(mFeatureItem.getLabel());
        }
        mSearchResultStaggeredGridView = (StaggeredGridView) findViewById(R.id.show_feature_medium_result_staggeredgridview);
        // create StaggeredGridView adapter
        mStaggeredImageAdapter = new JalnoTixStaggeredImageAdapter(
                getBaseContext(), 1,
                mSearchResult);
        mSearchResultStaggeredGridView
                .setAdapter(mStaggeredImageAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout
                .setColorSchemeResources(R.color.pantoblue3);
        mSwipeRefreshLayout
                .setProgressViewEndTarget(
                        true,
                        ScopeUtils
                                .convertDpToPixel(75, getBaseContext()));
        // A pull reloads from page 0 through initiateRefresh.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });
        mEndlessScrollListener = new EndlessScrollListener() {

            @Override
            public void onLoadMoreAppend(int page, int totalItemsCount) {
                // Without a feature item, nothing loads, and mLoadedPage stays as it was.
                if (mFeatureItem != null) {
                    onLoadMoreItems(mFeatureId, mFeatureItem.getId(), page,
                            mPageSize);
                    // Keeps mLoadedPage at the highest value seen. A request for page 2 sets it to
                    // 3, and a later request for page 1 leaves it at 3.
                    if (mLoadedPage < page + 1) {
                        mLoadedPage = page + 1;
                    }
                }
            }

            @Override
            public void onLoadMoreInsert(int page, int totalItemsCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading pauses while the grid flings and resumes in any other scroll
                // state, which keeps fast scrolls smooth.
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
        mSearchResultStaggeredGridView
                .setOnScrollListener(mEndlessScrollListener);
        mSearchResultStaggeredGridView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adaptorView,
                            View view, int position, long id) {
                        // Taps do nothing when no feature item was supplied.
                        if (mFeatureItem != null) {
                            Intent intent = new Intent();
                            intent.setClass(view.getContext(),
                                    SingleMediaActivity.class);
                            intent.putExtra("SingleeMediaOperationType",
                                    SingleMediaActivity.SingleMediaOperationType.FEATURE);
                            intent.putExtra("MediaSearchId", mUserId);
                            // Splits the grid position by page size. Position 40 with a page size
                            // of 18 gives offset 4 here and page 2 below.
                            intent.putExtra("Position", position % mPageSize);
                            // Only the tapped tile's page of entries is serialized into the
                            // intent, not the whole grid.
                            ArrayList<ImageInfo> currentPageMediaList = (ArrayList<ImageInfo>) SingleMediaActivity
                                    .getCurrentPageEntries(getAllEntries(),
                                            mPageSize, position);
                            intent.putExtra("MediaDetailsSerialized",
                                    currentPageMediaList);
                            intent.putExtra("MediaDetailsPageSize", mPageSize);
                            intent.putExtra("MediaDetailsLoadedPage",
                                    mLoadedPage);
                            intent.putExtra("MediaDetailsCurrentPage", position
                                    / mPageSize);
                            intent.putExtra("FeatureId", mFeatureId);
                            intent.putExtra("FeatureItemId", mFeatureItem.getId());
                            intent.putExtra("TimeStamp", mTimeStamp.getTime());
                            // The request code is matched in onActivityResult.
                            startActivityForResult(intent,
                                    ScopeConstants.SINGLE_MEDIA_ACTIVITY_MEDIA_UPDATE_REQUEST);

                        }
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        inBackground = false;
        // A new receiver is built on every resume because onPause unregisters the old one and sets
        // it to null.
        mNotificationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = null;
                if (intent != null) {
                    bundle = intent
                            .getBundleExtra("GCMNotificationBundle");
                }
                // Broadcasts without a non-empty notification bundle are ignored.
                if (bundle == null || bundle.isEmpty()) {
                } else {
                    if (mControlPanel != null) {
                        // The flag is static on ControlPanel, so other panels see it too, and this
                        // panel's feed button is redrawn.
                        ControlPanel.setHasNotification(true);
                        mControlPanel.refreshFeedButton(); // call in main
                                                           // thread
                    }
                }
            }
        };
        try {
            if (mNotificationReceiver != null) {
                LocalBroadcastManager
                        .getInstance(this)
                        .registerReceiver(
                                mNotificationReceiver,
                                new IntentFilter(
                                        "GCMNotification"));
            }
        } catch (Exception e) {
        }
        if (mControlPanel != null) {
            mControlPanel.updateSelectedButton(ControlButton.HOME);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session spans onStart to onStop.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        inBackground = true;
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. The IllegalArgumentException from an
        // unregistered receiver is swallowed.
        if (mNotificationReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(
                        mNotificationReceiver);
                mNotificationReceiver = null;
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case ScopeConstants.SINGLE_MEDIA_ACTIVITY_MEDIA_UPDATE_REQUEST:
            if (resultCode == RESULT_OK) {
                // A value of 0 means the other activity removed media. The default of -1 covers a
                // missing extra.
                int removeResult = data.getIntExtra(
                        "SingleMediaActivityMediaRemoveResult", -1);
                if (removeResult == 0) {
                    @SuppressWarnings("unchecked")
					List<ImageInfo> removedMediaList = (List<ImageInfo>) data
                            .getSerializableExtra("RemovedMedia");
                    removeEntries(removedMediaList);
                }
                // Checked separately from the removal result, so one result can both remove and
                // update entries, with removal applied first.
                int updateResult = data.getIntExtra(
                        "SingleMediaActivityMediaUpdateResult", -1);
                if (updateResult == 0) {
                    @SuppressWarnings("unchecked")
					List<ImageInfo> updatedMediaList = (List<ImageInfo>) data
                            .getSerializableExtra("UpdatedMedia");
                    updateEntries(updatedMediaList);
                }
            }
            break;
        default:
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar up arrow, acts as back.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads page 0 when a feature item exists. Otherwise there is nothing to load, so the
     * spinner is just stopped.
     */
    private void initiateRefresh() {
        if (mFeatureItem != null) {
            onLoadMoreItems(mFeatureId, mFeatureItem.getId(), 0, mPageSize);
        }
        else {
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Ends the loading state of the scroll listener and stops the refresh
     * indicator.
     */
    private void onRefreshComplete() {
        // Clearing the loading flag lets the endless listener ask for the next page.
        mEndlessScrollListener.setLoading(false);
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Loads a page of media of the feature item asynchronously with the
     * {@link GetFeatureMediumTask} class.
     */
    private void onLoadMoreItems(Long featureId, Long featureItemId, Integer page, Integer size) {
        getFeatureMeida(featureId, featureItemId, page, size);
    }

  @Override
    public void onReportAsyncTaskFinished(Boolean isMedia) {
    }

    @SuppressWarnings("unchecked")
	void getFeatureMeida(Long featureId, Long featureItemId, Integer page, Integer size) {
        // From Honeycomb on, the task runs on the thread pool so it does not queue behind other
        // AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetFeatureMediumTask(featureId, featureItemId, page, size).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            new GetFeatureMediumTask(featureId, featureItemId, page, size).execute();
        }       
    }
    
    private class GetFeatureMediumTask extends
            AsyncTask<Void, Void, List<ImageInfo>> {
        private Long featureId;
        private Long featureItemId;
        private Integer page;
        private Integer size;
        /**
         * Separates client errors, which get their own toast, from other failures, which are only
         * logged.
         */
        private boolean hasPantoClientException;
        private Date timeStamp;

        GetFeatureMediumTask(Long featureId, Long featureItemId, Integer page, Integer size) {
            this.featureId = featureId;
            this.featureItemId = featureItemId;
            this.page = page;
            this.size = size;
            this.hasPantoClientException = false;
        }
        @Override
        protected void onPreExecute() {
            // Page 0 takes a fresh timestamp so a refresh sees newer media. Later pages reuse
            // it, so all pages come from one snapshot. The field is written and read on the
            // main thread, and the task keeps its own copy.
            if (page == 0) {
                mTimeStamp = new Date();
            }
            timeStamp = mTimeStamp;
        }

        @Override
        protected List<ImageInfo> doInBackground(Void... v) {
            try {
                // The location variant adds longitude, latitude and mRadius to the same paging
                // arguments.
                return mIsByLocation ? pantoOperations.getFeatureImages(featureId, featureItemId, timeStamp, page, size, mLng, mLat, mRadius)
                        : pantoOperations.getFeatureImages(featureId, featureItemId, timeStamp, page, size);
            } catch (PantoClientException e) {
                hasPantoClientException = true;
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<ImageInfo> entries) {

            // On a client error the grid is left untouched. Any other failure returns null and is
            // treated as an empty page: on page 0 the grid is cleared and the no-media toast is
            // shown, and on later pages nothing changes.
            if (entries == null && hasPantoClientException) {
                ScopeUtils.toast(getString(R.string.panto_client_exception),
                        getBaseContext());
            }

            else {

                // Page 0 clears the grid before adding, so a refresh replaces the contents instead
                // of appending to them.
                if (page == 0 && mStaggeredImageAdapter != null) {
                    mStaggeredImageAdapter.clear();
                }

                if (entries == null || entries.size() == 0) {
                    if (page == 0) {
                        Toast.makeText(
                                getBaseContext(),
                                getResources()
                                        .getString(
                                                R.string.show_my_medium_activity_no_medium_found),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    updateMediaGridList(entries);
                }
            }
            // Runs on every outcome, so the spinner and the loading flag never stay set after a
            // request.
            onRefreshComplete();
        }
    }

    private void updateMediaGridList(List<ImageInfo> entries) {
        if (entries != null && !entries.isEmpty()) {
        mStaggeredImageAdapter.addEntries(entries);
        }
    }

    /**
     * Returns null when the adapter does not exist yet.
     */
    public List<ImageInfo> getAllEntries() {
        return mStaggeredImageAdapter == null ? null
                : mStaggeredImageAdapter.getEntries();
    }
    public void removeEntries(List<ImageInfo> removedMediaList) {
        if (mStaggeredImageAdapter != null && removedMediaList != null) {
            mStaggeredImageAdapter.removeEntries(removedMediaList);
        }
    }
    public void updateEntries(List<ImageInfo> updatedMediaList) {
        if (mStaggeredImageAdapter != null && updatedMediaList != null) {
            mStaggeredImageAdapter.updateEntries(updatedMediaList);
        }
    }

    /**
     * Opens the profile screen for the given user id and passes the avatar URL along as MediaUrl.
     */
    public void startMeActivity(long userId, String avatarUrl) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), MeActivity.class);
        intent.putExtra("UserId", userId);
        intent.putExtra("MediaUrl", avatarUrl);
        startActivity(intent);
    }

    /**
     * Does nothing when the connection lookup in onCreate failed and pat is null.
     */
    @Override
    public void reportMedia(long mediaId, ReportReason reason) {
        if (pat != null) {
            pat.report(this, mediaId, reason);
        }
    }
}
