/*
 * Searches photos by tag text and shows the results in a grid that grows page by page as the user
 * scrolls, with pull-to-refresh and a row of suggested tag chips. A query arrives through
 * setQueryString, directly or from a tapped chip. That clears the grid and resets the scroll
 * listener, whose append callback then calls searchPhoto to start a task through the shared
 * PantoAsyncTasks. The task's callbacks drive the progress bar, add results to the adapter and end
 * any refresh. The static operations object and page size set by newInstance are shared by all
 * instances, and must be set before onCreateView builds the task helper.
 */
package com.jalnotix.android.activity.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.me.ShowUserMediaListImageAdapter;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoSearchMediaByTagAsyncTaskCallback;
import com.jalnotix.android.customview.FlowLayout;
import com.jalnotix.android.customview.Fragment.ViewPagerFragment;
import com.jalnotix.android.customview.ScopeSwipeRefreshLayout;
import com.jalnotix.android.prepare.activity.MySingleMediaActivity;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeConstants;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchPhotoFragment extends ViewPagerFragment implements PantoSearchMediaByTagAsyncTaskCallback {

    private String TAG = SearchPhotoFragment.class.getSimpleName();
    private ImageLoader mImageLoader;
    private GridView mGridView;
    private AdapterView.OnItemClickListener mItemClickListener;
    private Context mContext;
    public ShowUserMediaListImageAdapter mMediaListAdapter;
    private EndlessScrollListener mScrollListener;
    /**
     * The most recently started search task; cancelLoading only acts on this one, so older tasks
     * are no longer tracked once it is replaced.
     */
    private PantoAsyncTasks.SearchMediaByTagTask mSearchMediaByTagTask;
    /**
     * Static, so every instance uses the helper that the last onCreateView built.
     */
    private static PantoAsyncTasks pat;
    private ProgressBar mProgressBar;
    /**
     * Set once in onCreate and passed to every page request and to the detail screen, so all pages
     * of one search share the same reference time.
     */
    private Date mTimeStamp;
    private ScopeSwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * True from initiateRefresh until onRefreshComplete; while set, a finished page replaces the
     * grid contents instead of adding to them.
     */
    private boolean mIsRefreshing = false;
    /**
     * setQueryString moves the old query here; the finish callback compares the two so the
     * no-result toast is not repeated for the same query.
     */
    private String lastQuery;
    private String query;
    /**
     * Static and written by each newInstance call, so the most recent call's values apply to every
     * instance.
     */
    private static PantoOperations pantoOperations;
    private static int mPageSize;

    private int padding;
    private int paddingLeft;
    private int paddingRight;
    FlowLayout.LayoutParams flowTagLP;
    private FlowLayout mFlowLayout;
    private long mUserId;
    private long mMyId;
    private String mUserName;
    /**
     * One more than the highest page requested so far, handed to the detail screen as the loaded
     * page count.
     */
    private int mLoadedPage = 0;
    private View topContainer;
    private DisplayMetrics dm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getBaseContext();
        mTimeStamp = new Date();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_photo_fragment, container, false);

        dm = this.getResources().getDisplayMetrics();
        // Converts dp to pixels; at density 2.0 this gives padding 10 and side padding 28.
        padding = (int) (5 * dm.density);
        paddingLeft = (int) (14 * dm.density);
        paddingRight = (int) (14 * dm.density);

        // Chip layout params are built from twice the padding, e.g. 20 at density 2.0.
        flowTagLP = new FlowLayout.LayoutParams(padding * 2, padding * 2);
        mFlowLayout = (FlowLayout) v.findViewById(R.id.layout_photo_search);

        topContainer = v.findViewById(R.id.ll_top_container);

        // Must run after the paddings and mFlowLayout are assigned, because the chips it builds
        // use both.
        initTopSearchLayout();

        // If construction throws, pat keeps its previous value (null on first use), and
        // searchPhoto then only ends the refresh.
        try {
            pat = new PantoAsyncTasks(pantoOperations);
        } catch (Exception ex) {

        }

        mSwipeRefreshLayout = (ScopeSwipeRefreshLayout) v.findViewById(R.id.fragment_swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary);
        // The refresh indicator settles 75dp down from the top.
        mSwipeRefreshLayout.setProgressViewEndTarget(true, ScopeUtils
                .convertDpToPixel(75, mContext));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });

        // A new view starts with no query, so scrolling requests nothing until setQueryString
        // supplies one.
        lastQuery = null;
        query = null;
        mImageLoader = ScopeImageUtils.getImageLoader(getActivity()
                .getBaseContext());
        mMediaListAdapter = new ShowUserMediaListImageAdapter(getActivity(), new ArrayList<ImageInfo>());
        mGridView = (GridView) v.findViewById(R.id.searchResultListView);
        mGridView.setAdapter(mMediaListAdapter);
        mProgressBar = (ProgressBar) v.findViewById(R.id.loading_progressBar);
        mProgressBar.setMax(PantoAsyncTasks.getMaxProgress());

        mScrollListener = new EndlessScrollListener(false) {

            @Override
            public void onLoadMoreAppend(int page, int totalItemsCount) {
                // Only load the images when UserId is available
                if (mUserId >= 0) {
                    // Requests the given page; e.g. page 2 raises mLoadedPage to 3 unless it is
                    // already higher.
                    searchPhoto(page, mPageSize);
                    if (mLoadedPage < page + 1) {
                        mLoadedPage = page + 1;
                    }
                }
            }

            @Override
            public void onLoadMoreInsert(int page, int totalItemsCount) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                // Pull-to-refresh is enabled only at the very top: first item 0 and its top within
                // one density unit (about 1dp) of the edge, or no child yet. Otherwise a downward
                // drag scrolls the grid instead of refreshing.
                View firstChild = view.getChildAt(firstVisibleItem);
                if(firstVisibleItem ==0 && (firstChild==null || firstChild.getTop()<=dm.density)){
                    mSwipeRefreshLayout.setEnabled(true);
                }else{
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pause image loading while flinging
                switch (scrollState) {
                    // Pauses image loading during a fling so rows flying past are not decoded, and
                    // resumes it in any other scroll state.
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        if (mImageLoader != null
                                && mImageLoader.isInited())
                            mImageLoader.pause();
                        break;
                    default:
                        if (mImageLoader != null
                                && mImageLoader.isInited())
                            mImageLoader.resume();
                        break;
                }
            }
        };
        mItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
            	FlurryAgent.logEvent("Search scope select scope");
                // Show single Post UI
                if (mMediaListAdapter != null) {
                    ImageInfo imageInfo = null;
                    try {
                        // A stale position can throw here; it is swallowed and no screen opens.
                        imageInfo = mMediaListAdapter.getItem(position);
                    } catch (IndexOutOfBoundsException ex) {
                    }
                    if (imageInfo != null) {
                        Intent intent = new Intent();
                        intent.setClass(view.getContext(), MySingleMediaActivity.class);
                        intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.TAGSEARCH);
                        intent.putExtra("MediaSearchId", mUserId);
                        intent.putExtra("SearchTag", query);
                        intent.putExtra("TimeStamp", mTimeStamp.getTime());
                        // Position is split by page size; with size 20, position 45 gives page 2,
                        // offset 5, and only that page's entries are sent. mPageSize must be
                        // nonzero or these divisions throw.
                        intent.putExtra("Position", position % mPageSize);
                        intent.putExtra("MediaDetailsSerialized", (ArrayList<ImageInfo>) SingleMediaActivity.getCurrentPageEntries(getAllEntries(),
                                mPageSize, position));
                        intent.putExtra("MediaDetailsPageSize", mPageSize);
                        intent.putExtra("MediaDetailsLoadedPage", mLoadedPage);
                        intent.putExtra("MediaDetailsCurrentPage", position / mPageSize);
                        // Opened for a result so the detail screen can report media updates back.
                        startActivityForResult(intent, ScopeConstants.SINGLE_MEDIA_ACTIVITY_MEDIA_UPDATE_REQUEST);
                    }
                }
            }
        };

        mGridView.setOnScrollListener(mScrollListener);
        mGridView.setOnItemClickListener(mItemClickListener);

        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the pager hides this page, the running search is cancelled.
        if(!isVisibleToUser){
            cancelLoading();
        }
    }

    public static SearchPhotoFragment newInstance(PantoOperations panto, int pageSize, String text, ArrayList<String> topSearch) {
        pantoOperations = panto;
        mPageSize = pageSize;
        SearchPhotoFragment f = new SearchPhotoFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);
        b.putStringArrayList("topSearch", topSearch);
        f.setArguments(b);
        return f;
    }

    private void initTopSearchLayout() {
        // Each non-empty string in the topSearch argument becomes a clickable chip; empty strings
        // are skipped.
        if (getArguments() != null && getArguments().getStringArrayList("topSearch") != null) {
            ArrayList<String> topSearch=getArguments().getStringArrayList("topSearch");
            for(String item:topSearch){
                if (!TextUtils.isEmpty(item)) {
                    TextView itemView = new TextView(mContext);
                    itemView.setTextColor(Color.parseColor("#888888"));
                    itemView.setText(item);
                    itemView.setBackgroundResource(R.drawable.shape_tag_corner);
                    itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    itemView.setPadding(paddingLeft, padding, paddingRight, padding);
                    itemView.setOnClickListener(mClickListener);
                    mFlowLayout.addView(itemView, flowTagLP);
                }
            }
        }
    }
    public String getQueryString() {
        return query;
    }

    /**
     * A chip tap copies its text into the host's search box and hides the keyboard when the host
     * is SearchFragmentActivity, then runs the query.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final String queryString=((TextView)v).getText().toString();
            if (getActivity() instanceof SearchFragmentActivity){
                ((SearchFragmentActivity) getActivity()).hideKeyboard();
                ((SearchFragmentActivity) getActivity()).setSearchViewText(queryString);
            }
            setQueryString(queryString);
        }
    };
    private void searchPhoto(int pageNo, int pageSize) {
        // Searches only with a helper and a non-blank query; otherwise it ends the refresh so the
        // spinner does not stay.
        if (pat != null && query!=null && !query.trim().isEmpty()){
            mSearchMediaByTagTask = pat.searchMeidaByTag(this, query, mTimeStamp, pageNo, pageSize);
        } else {
            onRefreshComplete();
        }
    }

    /*--------------------------------------------
	  Asynctask Listener Methods
	  --------------------------------------------*/
    @Override
    public void onSearchMediaByTagAsyncTaskStart(int pageNo) {
        // Starts at 10 so the bar shows movement before any progress report.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(10);
        }
    }

    @Override
    public void onSearchMediaByTagAsyncTaskFinished(List<ImageInfo> mediaList, int pageNo) {
        if (mProgressBar != null) {
            mProgressBar.setProgress(PantoAsyncTasks.getMaxProgress());
            mProgressBar.setVisibility(View.GONE);
        }

        // During a refresh the old results are cleared first, so page 0 replaces them.
        if (mIsRefreshing && mMediaListAdapter != null) {
            mMediaListAdapter.clear();
        }

        // Any non-empty page is appended and hides the suggested tags.
        if (mediaList != null && !mediaList.isEmpty() && mMediaListAdapter != null){
        	mMediaListAdapter.addEntries(mediaList);
        	topContainer.setVisibility(View.GONE);
        } else if(pageNo == 0 && (mediaList == null || mediaList.isEmpty()) && isVisibleToUser() && !query.equals(lastQuery) && getActivity() != null && isAdded()) {
            ScopeUtils.toast(getString(R.string.search_activity_search_photos_no_result), mContext);
        	topContainer.setVisibility(View.VISIBLE);
        }
        Activity activity = getActivity();
        if (activity != null) {
            ScopeUtils.hideKeyboard(getActivity());
        }
        onRefreshComplete();
        // Marks the listener ready so further scrolling can request the next page.
        if (mScrollListener != null){
            mScrollListener.setReady(true);
        }
    }

    @Override
    public void onProgressChanged(int progress) {
        // Progress only moves forward; lower reports are ignored.
        if (mProgressBar != null && progress > mProgressBar.getProgress()) {
            mProgressBar.setProgress(progress);
        }
    }

    @Override
    public void onSearchMediaByTagAsyncTaskCancelled(int pageNo, boolean showConnectionTimeOut) {
        resetProgressBar();
        // The refresh indicator and flag are cleared on a timeout or when a refresh was running.
        if (showConnectionTimeOut || mIsRefreshing) {
            onRefreshComplete();
        }
        // Ready again after a cancel, so scrolling can retry the page.
        if (mScrollListener != null)
            mScrollListener.setReady(true);
    }

    /**
     * lastQuery is updated on every call, but a null or unchanged query keeps the current results.
     * Needs onCreateView to have run first, since the adapter and scroll listener are created
     * there.
     */
    public void setQueryString(String queryString) {
        lastQuery = query;
        query = queryString;
        if (queryString !=null && !queryString.equals(lastQuery)){
            cancelLoading();
            mMediaListAdapter.clear();
            mScrollListener.normalReset();
            mMediaListAdapter.notifyDataSetChanged();
        }
    }

    public List<ImageInfo> getAllEntries() {
        // Returns null when there is no adapter.
        return (mMediaListAdapter == null) ? null : mMediaListAdapter.getEntries();
    }

    public void cancelLoading() {
        // Skips a task that is already cancelled, so repeated calls are harmless.
        if ((mSearchMediaByTagTask != null)
                && (!mSearchMediaByTagTask.isCancelled())) {
            mSearchMediaByTagTask.cancel(true);
            mSearchMediaByTagTask.implicitCancelTask();
        }
    }

    private void resetProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The old task is cancelled before the flag is set and page 0 is requested, so only the new
     * first page replaces the grid.
     */
    private void initiateRefresh() {
        cancelLoading();
        mIsRefreshing = true;
        mSwipeRefreshLayout.setRefreshing(true);
        mScrollListener.refreshReset();
        searchPhoto(0, mPageSize);
    }

    /**
     * Called on every completion path; clears both the spinner and the refresh flag.
     */
    private void onRefreshComplete() {
        if (mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);
        mIsRefreshing = false;
    }
}
