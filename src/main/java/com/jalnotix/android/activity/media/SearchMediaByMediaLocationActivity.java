/*
 * Shows a paged grid of media found near the location of the ImageInfo passed in the intent as
 * "MediaItem". Swipe-to-refresh and the endless scroll listener both go through onLoadMoreItems,
 * which starts the search task with the media's coordinates, the fixed radius and the current
 * snapshot timestamp. The task reports back through the two callback methods at the end, which
 * fill the adapter and clear the loading indicators. Tapping a tile opens SingleMediaActivity with
 * the page holding that tile, and media removed there are taken off the grid when the result comes
 * back.
 */
package com.jalnotix.android.activity.media;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncActivity;
import com.jalnotix.android.activity.me.ShowUserMediaListImageAdapter;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoSearchMediaByMediaLocationAsyncTaskCallback;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeConstants;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchMediaByMediaLocationActivity extends AbstractAsyncActivity
        implements PantoSearchMediaByMediaLocationAsyncTaskCallback
{
    
    @SuppressWarnings("unused")
    private static final String TAG = SearchMediaByMediaLocationActivity.class.getSimpleName();
    
    private GridView mSearchResultGridView;
    
    private ImageInfo mImageInfo;
    
    private ArrayList<ImageInfo> mSearchResult;
    
    private ImageLoader mImageLoader;
    
    private long mUserId;
    
    private String mUserName;
    
    private long mMyId;
    
    private Date mTimeStamp;
    
    /**
     * Search radius, set to 1000.0 in onCreate and sent unchanged with every page request.
     */
    private Double mRadius;
    
    private PantoOperations pantoOperations;
    
    private PantoAsyncTasks pat;
    
    private ShowUserMediaListImageAdapter mMediaListAdapter;
    
    private EndlessScrollListener mEndlessScrollListener;
    
    /**
     * Count of pages requested so far, handed to the detail screen; refresh resets it to 1 and
     * scrolling only raises it.
     */
    private int mLoadedPage = 0;
    
    /**
     * Used both as the request size and to split the grid positions into pages for the detail
     * screen, so the two stay aligned.
     */
    private int mPageSize = 60;
    
    private ShareType mCurrentShareType = ShareType.PUBLIC;
    
    private SwipeRefreshLayout mSwipeRefreshLayout;
    
    @Override
    public void onStart()
    {
        super.onStart();
        // Each analytics session started here is ended in onStop.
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
        
        ActionBar mActionBar = getActionBar();
        if (mActionBar != null)
        {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setIcon(new ColorDrawable(getResources()
                    .getColor(android.R.color.transparent)));
        }
        
        mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());
        
        // the id of the user
        if (mScopeUserSharedPreference != null)
        {
            // Kept so a tapped item can be classed as the viewer's own media or someone else's.
            mMyId = mScopeUserSharedPreference.getUserId();
        }
        
        setContentView(R.layout.me_show_my_medium_activity_layout);
        
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.me_scope_swiperefresh);
        
        mSwipeRefreshLayout.setColorSchemeResources(R.color.pantoblue3);
        
        mSwipeRefreshLayout.setProgressViewEndTarget(true,
                ScopeUtils.convertDpToPixel(100, getBaseContext()));
        
        mSearchResultGridView = (GridView) findViewById(R.id.show_my_medium_result_gridview);
        
        mMediaListAdapter = new ShowUserMediaListImageAdapter(getBaseContext(), mSearchResult);
        
        mSearchResultGridView.setAdapter(mMediaListAdapter);
        
        mSearchResultGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
            }
        });
        
        // Timestamp sent with every page request; it is only renewed on refresh, so all pages of
        // one listing share it.
        mTimeStamp = new Date();
        
        mRadius = 1000.0;
        
        mImageInfo = (ImageInfo) getIntent().getSerializableExtra("MediaItem");
        // The title is only changed when a media item was passed in; otherwise the default title
        // stays.
        if (mImageInfo != null && mActionBar != null)
        {
            mActionBar.setTitle("Similar Photos");
        }
        
        try
        {
            // If this lookup throws, pat stays null and onLoadMoreItems then just ends the refresh
            // instead of searching.
            pantoOperations = getApplicationContext().getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(pantoOperations);
        }
        catch (Exception e)
        {
            // without a connection no searches are started
            Toast.makeText(getBaseContext(), "Unable to connect. Please sign in and try again.",
                    Toast.LENGTH_SHORT).show();
        }
        
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            
            @Override
            public void onRefresh()
            {
                initiateRefresh();
            }
        });
        
        mEndlessScrollListener = new EndlessScrollListener()
        {
            @Override
            public void onLoadMoreAppend(final int page, int totalItemsCount)
            {
                // Without a located media item nothing is requested, since the search needs its
                // longitude and latitude.
                if (mImageInfo != null && mImageInfo.getLocation() != null)
                {
                    onLoadMoreItems(mImageInfo.getId(), mImageInfo.getLocation().getLongitude(),
                            mImageInfo.getLocation().getLatitude(), mRadius, null, null,
                            mTimeStamp, page, mPageSize);
                    // Page numbers are zero-based, so requesting page 2 means three pages are
                    // loaded and mLoadedPage becomes 3; a lower page never shrinks it.
                    if (mLoadedPage < (page + 1))
                    {
                        mLoadedPage = (page + 1);
                    }
                }
            }
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Image loading is paused during a fling to keep scrolling smooth and resumed for
                // any other scroll state.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                {
                    if (mImageLoader != null && mImageLoader.isInited())
                    {
                        mImageLoader.pause();
                    }
                }
                else
                {
                    if (mImageLoader != null && mImageLoader.isInited())
                    {
                        mImageLoader.resume();
                    }
                }
            }
            
            @Override
            public void onLoadMoreInsert(int page, int totalItemsCount)
            {
            }
        };
        
        mSearchResultGridView.setOnScrollListener(mEndlessScrollListener);
        
        mSearchResultGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent();
                intent.setClass(view.getContext(), SingleMediaActivity.class);
                // The operation type depends on whether mUserId equals the signed-in user's id
                // from mMyId.
                intent.putExtra("SingleeMediaOperationType",
                        mUserId == mMyId ? SingleMediaActivity.SingleMediaOperationType.MYMEDIUM
                                : SingleMediaActivity.SingleMediaOperationType.OTHERSMEDIUM);
                intent.putExtra("MediaSearchId", mUserId);
                // Positions are split by page size: with 60 per page, tile 130 becomes position 10
                // within current page 2, and only that page's entries are sent.
                intent.putExtra("Position", position % mPageSize);
                intent.putExtra("MediaDetailsSerialized",
                        (ArrayList<ImageInfo>) SingleMediaActivity.getCurrentPageEntries(
                                getAllEntries(), mPageSize, position));
                intent.putExtra("MediaDetailsPageSize", mPageSize);
                intent.putExtra("MediaDetailsLoadedPage", mLoadedPage);
                intent.putExtra("MediaDetailsCurrentPage", position / mPageSize);
                startActivityForResult(intent, ScopeConstants.SINGLE_MEDIA_ACTIVITY_MEDIA_UPDATE_REQUEST);
            }
        });
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is the one used when opening the detail screen. A missing remove result
        // defaults to -1 and is ignored.
        if ((requestCode == ScopeConstants.SINGLE_MEDIA_ACTIVITY_MEDIA_UPDATE_REQUEST)
                && (resultCode == Activity.RESULT_OK))
        {
            int singleMediaActivityRemoveResultCode =
                    data.getIntExtra("SingleMediaActivityMediaRemoveResult", -1);
            
            if (singleMediaActivityRemoveResultCode == 0)
            {
                // removeEntries does nothing when this extra is absent, since it checks for null.
                removeEntries((List<ImageInfo>) data.getSerializableExtra("RemovedMedia"));
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isConsumed = false;
        
        switch (item.getItemId())
        {
            case android.R.id.home:
                // responding to actionBAr clicks
                onBackPressed();
                isConsumed = true;
                break;
        
            default:
                isConsumed = super.onOptionsItemSelected(item);
        }
        
        return isConsumed;
    }
    
    /**
     * A refresh takes a new timestamp and reloads from page 0; the finish callback clears the old
     * entries before adding the new ones.
     */
    private void initiateRefresh()
    {
        if (mImageInfo != null && mImageInfo.getLocation() != null)
        {
            mTimeStamp = new Date();
            onLoadMoreItems(mImageInfo.getId(), mImageInfo.getLocation().getLongitude(),
                    mImageInfo.getLocation().getLatitude(), mRadius, null, null, mTimeStamp, 0,
                    mPageSize);
            mLoadedPage = 1;
        }
        else
        {
            // With no location to search, the spinner is stopped at once so it does not stay on.
            onRefreshComplete();
        }
    }
    
    private void onRefreshComplete()
    {
        // Clearing the loading flag lets the endless listener ask for the next page again.
        mEndlessScrollListener.setLoading(false);
        if (mSwipeRefreshLayout.isRefreshing())
        {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
    
    private void onLoadMoreItems(Long mediaId, Double lng, Double lat, Double radius,
            Date startTime, Date endTime, Date timeStamp, Integer page, Integer size)
    {
        // pat is null when the connection lookup in onCreate failed.
        if (pat != null)
        {
            pat.searchMediaByMediaLocationTask(this, mediaId, lng, lat, radius, startTime, endTime,
                    timeStamp, page, size);
        }
        else
        {
            onRefreshComplete();
        }
    }
    
    private void updateMediaGridList(List<ImageInfo> result)
    {
        if (result != null && mMediaListAdapter != null)
        {
            mMediaListAdapter.addEntries(result);
        }
    }
    
    public List<ImageInfo> getAllEntries()
    {
        // Returns null when there is no adapter; the click handler passes this list on to
        // SingleMediaActivity.getCurrentPageEntries.
        return (mMediaListAdapter == null) ? null : mMediaListAdapter.getEntries();
    }
    
    public void removeEntries(List<ImageInfo> removedEntries)
    {
        if(mMediaListAdapter != null && removedEntries != null)
        {
            mMediaListAdapter.removeEntries(removedEntries);
        }
    }
    
    @Override
    public void onSearchMediaByMediaLocationAsyncTaskStart(int pageNo)
    {
        // The blocking progress dialog is shown only for the first page and only when the swipe
        // spinner is not already showing, so just one indicator is visible.
        if (pageNo == 0 && mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing() == false)
        {
            showLoadingProgressDialog();
        }
    }
    
    @Override
    public void onSearchMediaByMediaLocationAsyncTaskFinished(List<ImageInfo> result, int pageNo)
    {
        // Page 0 replaces the whole listing, so existing entries are cleared first, even when the
        // new result is empty.
        if (pageNo == 0 && mMediaListAdapter != null)
        {
            mMediaListAdapter.clear();
        }
        if (result == null || result.size() == 0)
        {
            // Only an empty first page counts as "nothing found"; an empty later page just ends
            // the endless loading.
            if (pageNo == 0)
            {
                Toast.makeText(
                        getBaseContext(),
                        getResources().getString(R.string.show_my_medium_activity_no_medium_found),
                        Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            updateMediaGridList(result);
        }
        // Both indicators are cleared on every finish, whether or not results arrived.
        onRefreshComplete();
        dismissProgressDialog();
    }
}
