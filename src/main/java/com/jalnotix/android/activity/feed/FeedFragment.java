/*
 * Shows the signed-in user's feed as a paged vertical list, fetched through the shared
 * PantoAsyncTasks helper and delivered back through onGetFeedsAsyncTaskFinished. onCreateView
 * resolves the API and page size, builds the list and requests page 0. The list's load-more
 * listener then asks for each following page. Refreshing, either from this fragment's swipe layout
 * or from a host's through refreshData, resets to page 0. The callback then clears the list,
 * refills it, and stops every spinner through onRefreshComplete. Live pages are also written to
 * the local SQLite store.
 */
package com.jalnotix.android.activity.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.jcodecraeer.xrecyclerview.CustomLoadingFooter;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoGetFeedsAsyncTaskCallback;
import com.jalnotix.android.prepare.adapter.FeedRecyclerAdapter;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Feed;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedFragment extends Fragment
    implements PantoGetFeedsAsyncTaskCallback {

  public static String TAG = FeedFragment.class.getSimpleName();

  private Context mContext;

  /**
   * Static, so the API, the task helper and the page size are shared by every instance. The last
   * newInstance call wins. An instance that the system recreates without newInstance takes the
   * signed-in connection's API and the page size kept in its arguments.
   */
  private static PantoOperations pantoOperations = null;

  private static PantoAsyncTasks pat;

  private XRecyclerView mRecyclerView;

  private long mCurrentUserId;

  /**
   * Static, so a page size read from one instance's arguments also becomes the page size for every
   * other instance.
   */
  private static int mPageSize;

  /**
   * Index of the last page requested through the list's load-more listener. Page 0 is the first
   * one.
   */
  private int mCurrentPage = 0;

  private ImageLoader mImageLoader;

  private FeedNotificationType mFeedNotiType;

  private FeedRecyclerAdapter feedsAdapter;

  private View emptyView;

  private EndlessScrollListener mFeedScrollListener;

  private SwipeRefreshLayout mSwipeRefreshLayout;

  private SwipeRefreshLayout homeSwipeRefreshLayout;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.feed_fragment, container, false);

    // The context is taken from the parent container and is used for preferences, the footer view
    // and the feed requests.
    mContext = container.getContext();

    // A new helper is built on every view creation, around the static API. If the lookup throws,
    // the exception is swallowed and pat keeps its previous value, which may be null; getFeeds
    // then does nothing.
    try {
      if (pantoOperations == null) {
        pantoOperations = MainApplication.getContext().getConnectionRepository()
            .findPrimaryConnection(PantoOperations.class).getApi();
      }
      pat = new PantoAsyncTasks(pantoOperations);
    } catch (Exception e) {

    }

    // Falls back to the current static value when the arguments carry no "PageSize".
    mPageSize = getArguments().getInt("PageSize", mPageSize);

    SharedPreferences settings = mContext.getSharedPreferences(
        "JalnoTixPrefsFile", Context.MODE_PRIVATE);

    if (settings != null) {
      // 0 stands for no stored user and is sent with every feed request and local save.
      mCurrentUserId = settings.getLong("UserId", 0);
    }

    mImageLoader = ScopeImageUtils.getImageLoader(getActivity().getBaseContext());

    // initialise container and attributes
    feedsAdapter = new FeedRecyclerAdapter(new ArrayList<>(), getActivity());

    // disabled swipe refresh from main screen
    mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.me_scope_swiperefresh);
    mSwipeRefreshLayout.setColorSchemeResources(R.color.pantoblue3);
    mSwipeRefreshLayout.setProgressViewEndTarget(true,
        ScopeUtils.convertDpToPixel(100, view.getContext()));
    // Starts disabled. The onScroll handler below turns it on only while the list is at its very
    // top.
    mSwipeRefreshLayout.setEnabled(false);

    emptyView = view.findViewById(R.id.ll_empty_view);
    mRecyclerView = (XRecyclerView) view.findViewById(R.id.feedsNotificationsList);
    mRecyclerView.setPullRefreshEnabled(false);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setFootView(new CustomLoadingFooter(mContext));
    // Each load-more first advances the page and then requests it, so the first load-more after
    // the initial load asks for page 1.
    mRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
      @Override
      public void onLoadMore() {
        // page for feed starts in 0 position
        mCurrentPage++;
        getFeeds(mCurrentPage, mPageSize);
      }

      @Override
      public void onRefresh() {
      }
    });

    // The adapter already exists at this point, so the callback has a list to fill even if the
    // response arrives before the view setup below finishes.
    getFeeds(0, mPageSize);

    mFeedNotiType = FeedNotificationType.FEED;

    // RecyclerView.LayoutManager is responsible for measuring and positioning
    // item views within recycler view. Set the mLayout manager to
    // LinearLayoutManager
    mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
    // set adapter
    mRecyclerView.setAdapter(feedsAdapter);

    // Paging through this listener is gated by its ready flag. The flag is cleared before each
    // request and set again in the callback only when the result is not null, so a failed request
    // leaves this listener's paging blocked.
    mFeedScrollListener = new EndlessScrollListener() {
      @Override
      public void onLoadMoreInsert(int page, int totalItemsCount) {

      }

      @Override
      public void onLoadMoreAppend(int page, int totalItemsCount) {
        // block further page calls until this one has finished
        if (mFeedScrollListener != null) {
          mFeedScrollListener.setReady(false);
        }

        getFeeds(page, mPageSize);
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {

        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

        View firstView = view.getChildAt(firstVisibleItem);
        // Enables pull-to-refresh only when the first item is showing and its top edge sits at the
        // top of the list.
        if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
          mSwipeRefreshLayout.setEnabled(true);
        } else {
          mSwipeRefreshLayout.setEnabled(false);
        }
      }

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loading pauses only during a fling and resumes in every other scroll state.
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

    //add on refresh
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      // Clears the no-more flag so that paging works again after the refresh, and restarts
      // counting at page 0.
      @Override
      public void onRefresh() {
        mRecyclerView.setNoMore(false);
        mCurrentPage = 0;
        initiateRefresh();
      }
    });

    return view;

  }


  /**
   * Lets a host screen refresh the feed with its own swipe layout. That layout is kept so
   * onRefreshComplete can stop its spinner when the data arrives.
   */
  public void refreshData(SwipeRefreshLayout swipeRefreshLayout) {
    this.homeSwipeRefreshLayout = swipeRefreshLayout;
    mRecyclerView.setNoMore(false);
    mCurrentPage = 0;
    initiateRefresh();

  }

  /**
   * Sets the static API and page size for all instances, and stores the page size in the arguments
   * so a recreated instance can read it again.
   */
  public static FeedFragment newInstance(PantoOperations api, int pageSize, String text) {
    pantoOperations = api;
    mPageSize = pageSize;

    FeedFragment fragment = new FeedFragment();
    Bundle args = new Bundle();
    args.putString("msg", text);
    args.putInt("PageSize", pageSize);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * page 0 means a fresh load or a refresh, so the adapter is cleared first and the new data
   * replaces the old list instead of being appended.
   */
  @Override
  public void onGetFeedsAsyncTaskFinished(List<Feed> result, int page, boolean isLiveData) {
    if (feedsAdapter != null) {
      if (page == 0) {
        feedsAdapter.clear();
      }

      // check if data received is empty or not
      if (result == null || result.isEmpty()) {
        // if this is first call, means empty feed from webservice
        if (page == 0) {
          // An empty page 0 shows the empty view. An empty later page, for example page 3, hides
          // the empty view and sets no-more, which stops further load-more calls until a refresh
          // clears that flag.
          emptyView.setVisibility(View.VISIBLE);
        } else {
          emptyView.setVisibility(View.GONE);

          //no data received to be loaded then means no more data in the server
          mRecyclerView.setNoMore(true);
        }

      } else {
        // feed did not pull empty data
        feedsAdapter.addData(result);

        // store live data in the local database
        if (isLiveData) {
          // Only data marked live is written to SQLite, together with its page number and the
          // current user id.
          new PantoAsyncTasks.SaveFeedsToSqlite(mContext, result, page, mCurrentUserId).execute();
        }

        // hide loading view
        mRecyclerView.loadMoreComplete();

        emptyView.setVisibility(View.GONE);

      }
    }

    //reset the flag
    if (mFeedScrollListener != null && result != null) {
      mFeedScrollListener.setReady(true);
    }

    // call in all cases
    onRefreshComplete();
  }

  private void getFeeds(int page, int pageSize) {
    if (pat != null) {
      pat.getFeeds(this, mContext, page, pageSize, mCurrentUserId);
    }
  }

  public void initiateRefresh() {
    getFeeds(0, mPageSize);
  }

  /**
   * Stops the host's spinner if refreshData supplied one, clears the scroll listener's loading
   * state, and stops this fragment's own spinner if it is running.
   */
  private void onRefreshComplete() {
    if (homeSwipeRefreshLayout != null) {
      homeSwipeRefreshLayout.setRefreshing(false);
    }

    if (mFeedScrollListener != null) {
      mFeedScrollListener.setLoading(false);
    }

    if (mSwipeRefreshLayout != null) {
      if (mSwipeRefreshLayout.isRefreshing()) {
        mSwipeRefreshLayout.setRefreshing(false);
      }

    }
  }


}
