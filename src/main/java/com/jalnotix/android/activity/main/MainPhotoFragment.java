/*
 * Shows a paged grid of images for one feature. The scroll listener asks for the next page as the
 * user nears the end, results come back through onGetFeatureImagesAsyncTaskFinished and are
 * appended to the adapter, and a tap opens SingleMediaActivity with the page around the tapped
 * image. Pull-to-refresh requests page 0 again and sets mIsRefreshing, so the next result replaces
 * the list instead of extending it. The service client, page size and task helper are static, so
 * all instances share them, and the latest newInstance or onCreate call sets them. setQueryString
 * and the search-by-tag callbacks track a query and clear the list when it changes.
 */
package com.jalnotix.android.activity.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncFragmentActivity;
import com.jalnotix.android.activity.AsyncAppCompatActivity;
import com.jalnotix.android.activity.me.ShowUserMediaListImageAdapter;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoGetFeatureImagesAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoSearchMediaByTagAsyncTaskCallback;
import com.jalnotix.android.customview.Fragment.ViewPagerFragment;
import com.jalnotix.android.customview.ScopeSwipeRefreshLayout;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeConstants;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainPhotoFragment extends ViewPagerFragment implements PantoSearchMediaByTagAsyncTaskCallback,PantoGetFeatureImagesAsyncTaskCallback{
    private String TAG = MainPhotoFragment.class.getSimpleName();
    private Context mContext;
    public ShowUserMediaListImageAdapter mMediaListAdapter;
    private ImageLoader mImageLoader;
    private GridView mGridView;
    private EndlessScrollListener mScrollListener;
    private AdapterView.OnItemClickListener mItemClickListener;
    private boolean mIsRefreshing = false;
    private long mMyId;
    private String mUserName;

    private String lastQuery;
    private long mUserId;
    private Date mTimeStamp;

    private static PantoOperations pantoOperations;
    private static int mPageSize;
    /**
     * Static: each onCreate replaces it for all instances. If the constructor throws, the
     * exception is swallowed and the previous value, or null, remains; with null, getFeatureImages
     * sends nothing.
     */
    private static PantoAsyncTasks pat;

    /**
     * These ids are sent with every image request and passed on to SingleMediaActivity and the
     * SQLite save.
     */
    private long mFeatureId = 3;
    private long mFeatureItemId=76;

    /**
     * One past the highest page index requested so far; it is handed to SingleMediaActivity as the
     * number of loaded pages.
     */
    private int mLoadedPage = 0;
    private ScopeSwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = this.getActivity().getBaseContext();
        // Fixed at creation, so every page request and the detail screen carry the same timestamp.
        this.mTimeStamp = new Date();
        try{
            this.pat = new PantoAsyncTasks(pantoOperations);
        }catch(Exception e){
        }

        mImageLoader = ScopeImageUtils.getImageLoader(this.getActivity().getBaseContext());
        this.mMediaListAdapter = new ShowUserMediaListImageAdapter(this.getActivity(), new ArrayList<>());

        this.mScrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMoreAppend(int page, int totalItemsCount) {
                if(mUserId>=0) {
                    getFeatureImages(page, mPageSize);
                    // Example: a request for page 2 raises mLoadedPage to 3, and a later request
                    // for page 1 leaves it at 3.
                    if(mLoadedPage < page+1) mLoadedPage = page+1;
                }
            }

            @Override
            public void onLoadMoreInsert(int page, int totalItemsCount) {
            }
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pause image loading while flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // Any state other than a fling resumes loading, so images start again once
                    // scrolling settles or stops.
                    if (mImageLoader != null&& mImageLoader.isInited()) mImageLoader.pause();
                } else {
                    if (mImageLoader != null && mImageLoader.isInited()) mImageLoader.resume();
                }
            }
        };

        this.mItemClickListener = new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FlurryAgent.logEvent("Search scope select scope");
                if(mMediaListAdapter!=null){
                    ImageInfo media = null;
                    try{
                        // A position past the adapter's end is caught and leaves media null, so
                        // the tap does nothing.
                        media = mMediaListAdapter.getItem(position);
                    }catch(IndexOutOfBoundsException e){
                    }
                    if(media!=null){
                        Intent intent = new Intent();
                        intent.setClass(view.getContext(), SingleMediaActivity.class);
                        intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.FEATURE);
                        intent.putExtra("MediaSearchId", mUserId);
                        intent.putExtra("FeatureId", mFeatureId);
                        intent.putExtra("FeatureItemId", mFeatureItemId);
                        intent.putExtra("TimeStamp", mTimeStamp.getTime());
                        // Example with a page size of 20: tapping position 45 sends Position 5 and
                        // MediaDetailsCurrentPage 2, with the entries that getCurrentPageEntries
                        // returns for that position.
                        intent.putExtra("Position", position%mPageSize);

                        List<?> medias = SingleMediaActivity.getCurrentPageEntries(getAllEntries(), mPageSize, position);
                        // The cast requires getCurrentPageEntries to return an ArrayList; putExtra
                        // then stores it as a Serializable.
                        ArrayList<?> imgList = (ArrayList<?>) medias;

                        intent.putExtra("MediaDetailsSerialized", imgList);
                        intent.putExtra("MediaDetailsPageSize", mPageSize);
                        intent.putExtra("MediaDetailsLoadedPage", mLoadedPage);
                        intent.putExtra("MediaDetailsCurrentPage", position/mPageSize);
                        startActivityForResult(intent, ScopeConstants.SINGLE_MEDIA_ACTIVITY_MEDIA_UPDATE_REQUEST);
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_photo_fragment, container, false);

        mSwipeRefreshLayout = (ScopeSwipeRefreshLayout) rootView.findViewById(R.id.fragment_swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.pantoblue3);
        // The spinner's resting position is 75 dp converted to pixels for this device.
        mSwipeRefreshLayout.setProgressViewEndTarget(true, ScopeUtils.convertDpToPixel(75,mContext));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });

        mGridView = (GridView)rootView.findViewById(R.id.searchResultListView);
        this.mGridView.setAdapter(this.mMediaListAdapter);
        this.mGridView.setOnScrollListener(this.mScrollListener);
        this.mGridView.setOnItemClickListener(this.mItemClickListener);


        return rootView;
    }


    /**
     * Sets the static client and page size, so they apply to every instance, including ones
     * already created.
     */
    public static MainPhotoFragment newInstance(PantoOperations inputPantoOperations, int pageSize,String input){
        pantoOperations = inputPantoOperations;
        mPageSize= pageSize;
        MainPhotoFragment fragment = new MainPhotoFragment();
        Bundle args = new Bundle();
        args.putString("msg", input);
        fragment.setArguments(args);
        return fragment;
    }

    private String query;

    @Override
    public void onSearchMediaByTagAsyncTaskStart(int pageNo) {
        // Only the first page shows the blocking progress dialog, and only while the fragment is
        // visible; later pages load without it. The host must be an AbstractAsyncFragmentActivity.
        if(pageNo==0 && this.isVisible() && this.getActivity()!=null){
            ((AbstractAsyncFragmentActivity)this.getActivity()).showLoadingProgressDialog();
        }
    }

    @Override
    public void onProgressChanged(int progress) {
    }

    @Override
    public void onSearchMediaByTagAsyncTaskFinished(List<ImageInfo> mediaList, int pageNo) {
        // A non-empty page is appended. An empty first page shows the no-result toast only when
        // the query differs from the previous one, so repeating a search stays quiet.
        if(mediaList!=null && (!mediaList.isEmpty())&& this.mMediaListAdapter!=null){
            this.mMediaListAdapter.addEntries(mediaList);
        }else if(pageNo==0 && (mediaList==null || mediaList.isEmpty()) && this.isVisibleToUser() && !query.equals(lastQuery) && this.getActivity()!=null &&this.isAdded()){
            ScopeUtils.toast(this.getString(R.string.search_activity_search_photos_no_result), this.mContext);
        }
        // The dialog is dismissed and the keyboard hidden after every result, empty or not.
        if(this.getActivity()!=null){
            ((AbstractAsyncFragmentActivity)this.getActivity()).dismissProgressDialog();
            ScopeUtils.hideKeyboard(this.getActivity());
        }
    }

    @Override
    public void onSearchMediaByTagAsyncTaskCancelled(int pageNo,
                                                     boolean connectionTimeOut) {
    }

    /**
     * Example: setting "cat" after "dog" records "dog" as lastQuery, empties the grid and restarts
     * paging, while setting "cat" again changes nothing. A null query never clears. The adapter
     * and scroll listener are used without a null check, so onCreate must have run.
     */
    public void setQueryString(String query) {
        this.lastQuery = this.query;
        this.query = query;
        if(query!=null && !query.equals(lastQuery) ){
            this.mMediaListAdapter.clear();
            this.mScrollListener.normalReset();
            this.mMediaListAdapter.notifyDataSetChanged();
        }
    }

    public List<ImageInfo> getAllEntries(){
        // Returns null when there is no adapter.
        return (this.mMediaListAdapter==null?null:this.mMediaListAdapter.getEntries());
    }


    private void getFeatureImages(int pageNo,int pageSize){
        // Does nothing when the task helper could not be created.
        if(this.pat!=null){
            this.pat.getFeatureImages(this.mContext,this, mFeatureId,mFeatureItemId,mTimeStamp,pageNo,pageSize);
        }
    }

    private void initiateRefresh() {
        // The flag is set before the request, so the result that answers it clears the old list
        // first.
        mIsRefreshing = true;

        mSwipeRefreshLayout.setRefreshing(true);

        // Reset rank to the top
        mScrollListener.refreshReset();

        // load the newest photos
        getFeatureImages(0, mPageSize);
    }

    /**
     * Stops the spinner only if it is running, then clears the flag so later page results append
     * again.
     */
    private void onRefreshComplete() {
        if (mSwipeRefreshLayout != null) {
            if (mSwipeRefreshLayout.isRefreshing())
                mSwipeRefreshLayout.setRefreshing(false);
        }
        mIsRefreshing = false;
    }

    @Override
    public void onGetFeatureImagesAsyncTaskFinished(List<ImageInfo> mediaList, int pageNo, boolean isLiveData) {
        // During a refresh the list is cleared before adding, even if the refreshed result is
        // empty.
        if (mIsRefreshing && this.mMediaListAdapter != null)
            mMediaListAdapter.clear();
        if(mediaList!=null && (!mediaList.isEmpty())&& this.mMediaListAdapter!=null){
            this.mMediaListAdapter.addEntries(mediaList);
            // Only live results for pages 0 and 1 are written to SQLite; results that are not live
            // data are never saved.
            if (isLiveData && pageNo <= 1) {
                new PantoAsyncTasks.SaveFeatureImagesToSqlite(mContext, mediaList, pageNo, mFeatureId, mFeatureItemId).execute(new Void[0]);
            }
        }else if(pageNo==0 && (mediaList==null || mediaList.isEmpty()) && this.isVisibleToUser() &&this.getActivity()!=null &&this.isAdded()){
            ScopeUtils.toast(this.getString(R.string.search_activity_search_photos_no_result), this.mContext);
        }
        // Here the host must be an AsyncAppCompatActivity, unlike the
        // AbstractAsyncFragmentActivity cast in the search callbacks.
        if(this.getActivity()!=null){
            ((AsyncAppCompatActivity)this.getActivity()).dismissProgressDialog();
        }
        // Runs after every result, refresh or not, so the spinner stops once any load finishes.
        onRefreshComplete();
    }
}
