/*
 * Shows a grid of photos found around a map point passed in the launching intent. The photos are
 * either a fixed set read once from a serialized cluster file, or pages fetched from the server by
 * center, radius, timestamp and page number. The endless scroll listener and pull-to-refresh start
 * GetMediaByLocationTask, whose results are appended to the adapter's entries, or replace them,
 * back on the UI thread. A search generation counter, bumped on refresh, lets late results from an
 * older search be dropped. Tapping a cell opens the single media screen with the current page of
 * entries and the parameters it needs to load further pages.
 */
package com.jalnotix.android.activity.event;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.media.GetMediaTaskMapSearchParam;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoReportAsyncTaskCallback;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.prepare.activity.MySingleMediaActivity;
import com.jalnotix.client.Exception.PantoClientException;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.ReportReason;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeTimeUtil;
import com.jalnotix.utils.ScopeUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the report callback so that grid cells whose image fails to load can flag their media
 * as a broken link through reportMedia.
 */
public class MapSearchPhotoResultActivity extends AsyncAppCompatWithTransitionActivity implements
        PantoReportAsyncTaskCallback {
    private static final String TAG = MapSearchPhotoResultActivity.class.getSimpleName();

    private ControlPanel mControlPanel;
    private ImageLoader mImageLoader;
    /**
     * True when the intent carries a cluster; the grid then shows only the deserialized photos,
     * with no scroll paging and no refresh.
     */
    private boolean mHasClusterPhotos = false;
    private Toolbar mToolbar;
    private GridView mSearchResultGridView;
    private MapSearchPhotoResultMediaListImageAdapter mMediaListAdapter;
    /**
     * Holds the cluster photos, or stays null in a normal search; it is handed to the adapter,
     * which keeps this same list as its entries.
     */
    private ArrayList<ImageInfo> mSearchResult;
    private long mUserId;
    private double mLat;
    private double mLng;
    private Date mTimeStamp;
    /**
     * The highest page index requested so far plus one; it is set to 1 after a refresh, which
     * loads page 0.
     */
    private int mLoadedPage = 0;
    private int mPageSize = 60;
    /**
     * Upper bound on the search radius; a larger Radius extra is cut down to this value in
     * onCreate.
     */
    private static final double MAX_SEARCH_RADIUS = 100 * 1000.0;
    private double mRadius = MAX_SEARCH_RADIUS;
    private EndlessScrollListener mEndlessScrollListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Stays null if the API connection could not be obtained, in which case reportMedia does
     * nothing.
     */
    private PantoAsyncTasks pat;
    private PantoOperations pantoOperations;
    private boolean showProgressDialog = false;
    /**
     * Bumped on each refresh; every fetch task copies the value current when it was created, and
     * its onPostExecute drops results whose copy no longer matches.
     */
    private int mSearchGeneration = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this call comes
        // ahead of super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_search_photo_result_activity_layout);

        mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());
        SharedPreferences settings = getSharedPreferences("JalnoTixPrefsFile",
                MODE_PRIVATE);
        if (settings != null) {
            // Falls back to 0 when no user id has been stored.
            mUserId = settings.getLong("UserId", 0);
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.me_scope_swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.pantoblue3);
        mSwipeRefreshLayout.setProgressViewEndTarget(true,
                ScopeUtils.convertDpToPixel(100, getBaseContext()));

        mSearchResultGridView = (GridView) findViewById(R.id.event_result_scope_gridview);
        mControlPanel = (ControlPanel) findViewById(R.id.controlPanel);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        mToolbar.setNavigationIcon(R.drawable.scope_mine_exit);
        mToolbar.setTitleTextColor(ContextCompat.getColor(getBaseContext(), R.color.titlecolor));

        getSupportActionBar().setTitle(R.string.map_search_photo_result_activity_title);

        Intent i = getIntent();
        // A missing extra gives 0, so a search without coordinates centers on latitude 0,
        // longitude 0.
        mLat = i.getDoubleExtra("Latitude",
                0);
        mLng = i.getDoubleExtra("Longitude",
                0);
        mRadius = i.getDoubleExtra("Radius",
                mRadius);
        mHasClusterPhotos = i.getBooleanExtra(
                "HasCluster",
                mHasClusterPhotos);

        //If it has cluster photos to show, read them from the serialized file
        if (mHasClusterPhotos) {
            // The method returns null if the file cannot be read, which leaves the grid empty.
            mSearchResult = desializeClusterPhotos();
        }

        // Example: a Radius extra of 250000 becomes 100000, while a value of 5000 is kept.
        mRadius = mRadius > MAX_SEARCH_RADIUS ? MAX_SEARCH_RADIUS : mRadius;

        try {
            pantoOperations = getApplicationContext().getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class).getApi();
            // Any failure here leaves pat and pantoOperations null; later fetches then fail inside
            // the task and are only logged.
            pat = new PantoAsyncTasks(pantoOperations);
        } catch (Exception e) {
            Log.e(TAG, "Could not obtain the primary API connection", e);
            //In the case where the PantoOperations couldn't be created, reportMedia()
            // function would simply do nothing
        }

        mMediaListAdapter = new MapSearchPhotoResultMediaListImageAdapter(getBaseContext(),
                mSearchResult);
        mSearchResultGridView.setAdapter(mMediaListAdapter);

        //The timestamp limits the loaded results, which are fetched when scrolling
        // the grid view
        mTimeStamp = ScopeTimeUtil.GetUTCdatetimeAsDate();
        // The endless scroll listener calls this with the next page index. Each call starts a
        // background fetch anchored to the same timestamp, so paging stays consistent until a
        // refresh moves the timestamp.
        mEndlessScrollListener = new EndlessScrollListener() {

            @Override
            public void onLoadMoreAppend(int page, int totalItemsCount) {
                MapSearchPhotoResultActivity.this
                        .onLoadMoreItems(mLng, mLat, mRadius, null, null, mTimeStamp, null,
                                page, mPageSize);
                // Keeps mLoadedPage at the highest requested page plus one. Requesting page 2
                // after pages 0 and 1 sets it to 3, while a repeated request for page 1 leaves it
                // unchanged.
                if ((page + 1) > mLoadedPage) {
                    mLoadedPage = page + 1;
                }

            }

            @Override
            public void onLoadMoreInsert(int page, int totalItemsCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The image loader is paused during a fling so thumbnails that only scroll past
                // are not loaded; any other scroll state resumes it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    if ((mImageLoader != null) && mImageLoader.isInited()) {
                        mImageLoader.pause();
                    }
                } else {
                    if ((mImageLoader != null) && mImageLoader.isInited()) {
                        mImageLoader.resume();
                    }

                }

            }
        };

        // Cluster results are a fixed set, so no scroll paging is attached to them.
        if (!mHasClusterPhotos) {
            mSearchResultGridView.setOnScrollListener(mEndlessScrollListener);
        }

        mSearchResultGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                mMediaListAdapter.getItem(position);
                Intent intent = new Intent();
                intent.setClass(view.getContext(), MySingleMediaActivity.class);
                intent.putExtra(
                        "SingleeMediaOperationType",
                        SingleMediaActivity.SingleMediaOperationType.MAPSEARCH);
                // The flat grid position is split into an index within its page and a page index.
                // With a page size of 60, cell 130 is index 10 of page 2.
                intent.putExtra("Position",
                        position % mPageSize);

                /*
                 In the single media activity, it may need to extend, either upwards or
                 downwards. For upwards, there may need to send a maximum of
                 mPageSize*mLoadedPage.
                 For downwards, there maybe none needed if this class has previously loaded a
                 copy.
                 */
                intent.putExtra("MediaDetailsSerialized",
                        (ArrayList) SingleMediaActivity.getCurrentPageEntries(getAllEntries(),
                                mPageSize, position));
                // The page size, loaded page count and current page let the single media screen
                // place the entries it receives within the full result and decide whether to fetch
                // more.
                intent.putExtra("MediaDetailsPageSize",
                        mPageSize);
                intent.putExtra("MediaDetailsLoadedPage",
                        mLoadedPage);
                intent.putExtra("MediaDetailsCurrentPage",
                        position / mPageSize);

                // Carries this grid's center, radius and timestamp, with the loaded page count and
                // tail insertion, so pages requested from the single media screen continue this
                // same search.
                GetMediaTaskMapSearchParam param = new GetMediaTaskMapSearchParam(
                        SingleMediaActivity.SingleMediaOperationType.MAPSEARCH, mLoadedPage, mPageSize,
                        SingleMediaActivity.InsertPosition.TAIL, mLat, mLng, mRadius,
                        mTimeStamp, null, null, null
                );
                intent.putExtra("GetMediaParam",
                        param);
                startActivity(intent);
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only a server search can be refreshed; a refresh restarts at page 0 with a new
                // timestamp.
                if (!mHasClusterPhotos) {
                    initiateRefresh();

                } else {
                    //Cluster photos cannot be reloaded, so turn off the refreshing icon
                    // immediately
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {

            // The toolbar's up arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();

                return true;

            default:
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;
    }

    private void initiateRefresh() {
        // A new timestamp lets the refreshed search include media added since the previous one.
        mTimeStamp = new Date(); //Set the timestamp to the current date
        // This must be bumped before the page 0 task is created, so that task carries the new
        // value and tasks started before the refresh are ignored.
        mSearchGeneration++;
        onLoadMoreItems(mLng, mLat, mRadius, null, null, mTimeStamp, null, 0, mPageSize);
        // Reset to one page, since the page 0 result replaces the grid contents.
        mLoadedPage = 1;
    }

    private void onRefreshComplete() {
        // Lets the endless scroll listener request the next page again, and stops the refresh
        // spinner if it is showing.
        mEndlessScrollListener.setLoading(false);
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

    }

    /**
     * Trigger the notification to fetch media
     */
    private void onLoadMoreItems(Double lng, Double lat, Double radius, Date startTime,
            Date endTime, Date timeStamp, Long excludeScopeId, Integer page, Integer size) {
        // Forwards the arguments unchanged. The first two stay in the order longitude then
        // latitude at each step, even though getMeidaByLocation names its parameters the other way
        // round.
        getMeidaByLocation(lng, lat, radius, startTime, endTime, timeStamp, excludeScopeId, page,
                size);
    }

    @Override
    public void onReportAsyncTaskFinished(Boolean result) {
    }

    @Override
    public void reportMedia(long mediaId, ReportReason reportReason) {
        if (pat != null) {
            // Does nothing when the API connection was not available.
            pat.report(this, mediaId, reportReason);
        }
    }

    void getMeidaByLocation(Double lat, Double lng, Double radius, Date startTime, Date endTime,
            Date timeStamp, Long excludeScopeId, Integer page, Integer size) {
        // From API 11 on, the thread pool executor lets several fetches run at once; older
        // versions use the default execute.
        if (Build.VERSION.SDK_INT >= 11) {
            new GetMediaByLocationTask(lat, lng, radius, startTime, endTime, timeStamp,
                    excludeScopeId, page, size
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetMediaByLocationTask(lat, lng, radius, startTime, endTime, timeStamp,
                    excludeScopeId, page, size
            ).execute();
        }
    }

    /**
     * Ignores a null result; otherwise it appends to the adapter's list, which redraws the grid.
     */
    private void updateMediaGridList(List<ImageInfo> result) {
        if ((mMediaListAdapter != null) && (result != null)) {
            mMediaListAdapter.addEntries(result);
        }
    }

    public List<ImageInfo> getAllEntries() {
        // Returns the adapter's own list rather than a copy, so the caller sees later appends and
        // clears.
        return mMediaListAdapter != null ? mMediaListAdapter.getEntries() : null;
    }

    /**
     * This class is to get the media details info
     */
    private class GetMediaByLocationTask extends AsyncTask<Void, Void, List<ImageInfo>> {

        private Double lat;
        private Double lng;
        private Double radius;
        private Date startTime;
        private Date endTime;
        private Date timeStamp;
        private Long excludeScopeId;
        private Integer page;
        private Integer size;
        /**
         * Set when the server client raises its own exception, so onPostExecute can tell that
         * failure apart from an empty result.
         */
        private boolean hasPantoClientException = false;
        /**
         * Field initializers run during construction, which happens on the UI thread in
         * getMeidaByLocation. This captures the generation that was current when the fetch was
         * requested.
         */
        private final int generation = mSearchGeneration;

        GetMediaByLocationTask(Double lng, Double lat, Double radius, Date startTime, Date endTime,
                Date timeStamp, Long excludeScopeId, Integer page, Integer size) {
            this.lat = lat;
            this.lng = lng;
            this.radius = radius;
            this.startTime = startTime;
            this.endTime = endTime;
            this.timeStamp = timeStamp;
            this.excludeScopeId = excludeScopeId;
            this.page = page;
            this.size = size;
            hasPantoClientException = false;
        }

        @Override
        protected void onPreExecute() {
            // Only a page 0 fetch shows the loading dialog, and the flag stops the dialog from
            // being shown again once it has been.
            if ((page == 0) && (!showProgressDialog)) {
                showProgressDialog(getString(R.string.scope_mine_activity_image_loading_message));
                showProgressDialog = true;
            }
        }

        @Override
        protected List<ImageInfo> doInBackground(Void... params) {
            try {
                // Runs on a background thread. If pantoOperations is null, the resulting
                // NullPointerException is caught below and logged, and null is returned.
                return pantoOperations
                        .searchMediaByLocation(lng, lat, radius, startTime, endTime, timeStamp,
                                excludeScopeId, page, size);
            } catch (PantoClientException e) {
                hasPantoClientException = true;
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<ImageInfo> result) {
            // The dialog is dismissed for every page 0 task before the generation check, so a
            // stale page 0 result still closes it.
            if (page == 0) {
                dismissProgressDialog();
            }

            // Results started before the latest refresh are discarded.
            if (generation != mSearchGeneration) {
                return;
            }

            // A null result together with the client exception flag shows an error toast and
            // leaves the grid as it was.
            if ((result == null) && hasPantoClientException) {
                ScopeUtils.toast(getString(R.string.panto_client_exception), getBaseContext());
            } else {
                // A page 0 result replaces the grid, so the existing entries are cleared first,
                // even when the new result is empty.
                if ((page == 0) && (mMediaListAdapter != null)) {
                    mMediaListAdapter.clear();
                }

                if ((result == null) || (result.size() == 0)) {
                    //If there are still nothing, tell the user there is no result
                    if (mLoadedPage == 1) {
                        Toast.makeText(getBaseContext(),
                                getString(R.string.map_search_photo_result_activity_no_result),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                } else {

                    updateMediaGridList(result);
                }
            }
            // Reached after every current-generation result, whether it succeeded or failed, so
            // paging is unblocked and the spinner stops.
            onRefreshComplete();

        }
    }

    @SuppressWarnings("unchecked")
    private ArrayList desializeClusterPhotos() {
        // Null is returned when reading fails. In that case the file is left in place, because
        // deleting it follows a successful read.
        ArrayList<ImageInfo> entries = null;
        try {
            FileInputStream fileIn = new FileInputStream(
                    getBaseContext().getFilesDir() + "/PhotoClusterSerialize");

            ObjectInputStream in = new ObjectInputStream(fileIn);
            // The file must hold a Java-serialized ArrayList; the cast is unchecked, so elements
            // of another type would only fail when they are used.
            entries = (ArrayList<ImageInfo>) in.readObject();
            in.close();
            fileIn.close();

            //After retrieved, delete it
            getBaseContext().deleteFile("PhotoClusterSerialize");
        } catch (IOException i) {
            i.printStackTrace();
            entries = null;
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
            entries = null;
        }

        return entries;
    }

}
