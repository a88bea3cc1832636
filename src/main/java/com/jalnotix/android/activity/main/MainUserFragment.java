/*
 * Shows user search results in a ListView on a pager page, loads further pages as the list
 * scrolls, and opens a profile on tap. newInstance stores the operations client, page size and
 * current user id in static fields shared by every instance; onCreateView builds the task runner
 * from them, so newInstance must run first. setQueryString resets the results when the query
 * changes. The endless scroll listener requests further pages through searchUser, and the async
 * callback appends the users or, for an empty first page, shows a toast. Pull-to-refresh resets
 * paging and asks the host activity to reload, and the host ends the refresh by calling
 * onRefreshComplete.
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
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.me.MeOthersActivity;
import com.jalnotix.android.activity.user.UsersListViewAdapter;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoSearchUserByNameAsyncTaskCallback;
import com.jalnotix.android.customview.Fragment.ViewPagerFragment;
import com.jalnotix.android.customview.ScopeSwipeRefreshLayout;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.shared.dto.UserItemFollowInfo;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class MainUserFragment extends ViewPagerFragment implements PantoSearchUserByNameAsyncTaskCallback {
    private String TAG = MainUserFragment.class
            .getSimpleName();
    private List<UserItemFollowInfo> mUserItems;
    private String query;
    private String lastQuery;

    private ScopeSwipeRefreshLayout mSwipeRefreshLayout;
    private boolean mIsRefreshing = false;
    private EndlessScrollListener mScrollListener;
    /**
     * Static, so every call to newInstance overwrites these values for all existing instances as
     * well.
     */
    private static PantoOperations pantoOperations;
    private static PantoAsyncTasks pat;

    private static int mPageSize;
    private Context mContext;
    private ImageLoader mImageLoader;
    private ListView mListView;
    /**
     * Compared with a tapped user's id to choose between the own-profile and other-profile
     * screens.
     */
    private static long mMyId;

    public UsersListViewAdapter userAdapter;

    private AdapterView.OnItemClickListener mItemClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_scope_user_fragment, container, false);

        mContext = getActivity().getBaseContext();
        // A failure here is swallowed, so pat keeps its previous value, possibly null, and
        // searchUser then does nothing.
        try {
            pat = new PantoAsyncTasks(pantoOperations);
        } catch (Exception ex) {

        }
        mSwipeRefreshLayout = (ScopeSwipeRefreshLayout) v.findViewById(R.id.fragment_swiperefresh);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.pantoblue3);
        // The spinner's resting position is 75dp, converted to pixels.
        mSwipeRefreshLayout.setProgressViewEndTarget(true, ScopeUtils.convertDpToPixel(75, mContext));

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });
        mImageLoader = ScopeImageUtils.getImageLoader(getActivity().getBaseContext());
        // Seeds the adapter with data passed to setData before the view existed; otherwise it
        // starts empty.
        userAdapter = new UsersListViewAdapter(getActivity(), mUserItems == null ? new ArrayList<UserItemFollowInfo>() : (ArrayList) this.mUserItems);

        mListView = (ListView) v.findViewById(R.id.searchResultListView);
        mListView.setAdapter(userAdapter);

        mScrollListener = new EndlessScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading pauses during a fling and resumes for any other scroll state, but
                // only once the loader is initialised.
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

            @Override
            public void onLoadMoreAppend(int page, int totalItemsCount) {
                // Forwards the listener's page number together with the static page size.
                searchUser(page, mPageSize);
            }

            @Override
            public void onLoadMoreInsert(int page, int totalItemsCount) {

            }
        };

        mItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                FlurryAgent.logEvent("Search user select user");
                if (userAdapter != null) {
                    UserItem userItem = null;
                    try {
                        // The adapter item is cast to UserItem; an out-of-range position leaves it
                        // null, and the tap is ignored.
                        userItem = (UserItem) userAdapter.getItem(position);
                    } catch (IndexOutOfBoundsException e) {
                        // Out-of-range positions are ignored.
                    }
                    if (userItem != null) {
                        Intent intent = new Intent();
                        // Long.equals with the autoboxed mMyId; a match opens the user's own
                        // MeActivity.
                        if (userItem.getId().equals(mMyId)) {
                            intent.setClass(view.getContext(), MeActivity.class);
                        } else {
                            intent.setClass(view.getContext(), MeOthersActivity.class);
                        }
                        intent.putExtra("UserId", userItem.getId());
                        intent.putExtra("MediaUrl", userItem.getAvatar());
                        startActivity(intent);
                    }
                }
            }
        };
        mListView.setOnScrollListener(mScrollListener);
        mListView.setOnItemClickListener(mItemClickListener);
        return v;
    }

    /**
     * Stores its arguments in the static fields before creating the fragment; msg travels in the
     * fragment arguments under the key "msg".
     */
    public static MainUserFragment newInstance(PantoOperations panto, int pagesize, String msg, long myId) {
        pantoOperations = panto;
        mPageSize = pagesize;
        mMyId = myId;
        MainUserFragment fragment = new MainUserFragment();

        Bundle args = new Bundle();
        args.putString("msg", msg);
        fragment.setArguments(args);

        return fragment;

    }

    private void searchUser(int requestPageNo, int requestPageSize) {

        // No request is sent without a task runner, or for a null or whitespace-only query.
        if (pat == null || query == null || query.trim().isEmpty()) {
            return;
        }

        pat.searchUserByName(this, query, requestPageNo, requestPageSize);
    }

    /**
     * Needs onCreateView to have run, since it uses userAdapter and mScrollListener. Setting "ann"
     * and then "ann" again keeps the results. Changing from "ann" to "bob" clears them and resets
     * paging. A null query changes nothing on screen.
     */
    public void setQueryString(String query) {
        lastQuery = this.query;
        this.query = query;

        if (query != null && !query.equals(lastQuery)) {
            userAdapter.clear();
            mScrollListener.normalReset();
            userAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSearchUserByNameAsyncTaskFinished(List<UserItemFollowInfo> userItems, int requestPageNo) {
        if (userItems != null && !userItems.isEmpty() && userAdapter != null) {
            userAdapter.addUsers(userItems);
        } else {
            // The toast shows only for an empty first page while the fragment is visible and
            // attached, and only when the latest setQueryString changed the query (query differs
            // from lastQuery). Repeating the same query therefore gives no toast.
            if (requestPageNo == 0 && (userItems == null || userItems.isEmpty())) {
                if (isVisibleToUser() && !query.equals(lastQuery)) {
                    if (getActivity() != null && isAdded()) {
                        ScopeUtils.toast(getString(R.string.search_activity_search_users_no_result), mContext);
                    }
                }
            }
        }
    }

    /**
     * Null or empty data is ignored and the current data is kept. Otherwise the list is stored so
     * a later onCreateView can seed the adapter, and it replaces the adapter's contents.
     */
    public void setData(List<UserItemFollowInfo> userItems) {
        if (userItems == null || userItems.isEmpty()) {
            return;
        }
        mUserItems = userItems;
        if (userAdapter != null) {
            userAdapter.clear();
            userAdapter.addUsers(userItems);
        }
    }

    /**
     * mUserItems is dropped only when the adapter exists.
     */
    public void clearData() {
        if (userAdapter != null) {
            userAdapter.clear();
            mUserItems = null;
        }
    }


    /**
     * Paging resets before the reload. Only JalnoTixMainFragmentActivity hosts a reload, and the
     * spinner keeps going until onRefreshComplete is called.
     */
    private void initiateRefresh() {
        mIsRefreshing = true;
        mSwipeRefreshLayout.setRefreshing(true);
        mScrollListener.refreshReset();
        getFeatures();
    }

    /**
     * Stops the spinner only if it is running and the view exists, but always clears
     * mIsRefreshing.
     */
    public void onRefreshComplete() {
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mIsRefreshing = false;
    }

    private void getFeatures() {
        if (getActivity() != null && getActivity() instanceof JalnoTixMainFragmentActivity) {
            ((JalnoTixMainFragmentActivity) getActivity()).getFeaturesUsingCurrentLocation();
        }
    }
}
