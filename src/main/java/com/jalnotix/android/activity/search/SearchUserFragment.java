/*
 * Shows a paged list of users whose name matches a query, using the same suggestion tags and
 * no-result message as the scope search, in a ListView with an endless-scroll listener.
 * setQueryString only clears the list and resets paging. Requests come from the scroll listener's
 * append callback or from a pull-to-refresh, and both go through searchUser. Replies for a query
 * that has since changed are dropped, and mIsRefreshing makes a refresh reply replace the list
 * instead of extending it. newInstance fills static fields that all instances share, and
 * onCreateView reads the service from them.
 */
package com.jalnotix.android.activity.search;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.user.UsersListViewAdapter;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoSearchUserByNameAsyncTaskCallback;
import com.jalnotix.android.customview.FlowLayout;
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

public class SearchUserFragment extends ViewPagerFragment implements PantoSearchUserByNameAsyncTaskCallback {
    private static long mMyId;
    private String TAG = SearchUserFragment.class.getSimpleName();
    private ScopeSwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Set by initiateRefresh and cleared in onRefreshComplete; while true, the next delivered page
     * clears the adapter first.
     */
    private boolean mIsRefreshing = false;
    private static PantoOperations pantoOperations;
    private Context mContext;
    private View topContainer;
    private LinearLayout noResponse;
    private TextView noResponseMsg;
    private FlowLayout mFlowLayout;
    FlowLayout.LayoutParams flowTagLP;
    private static int mPageSize;

    /**
     * Static task helper rebuilt on each onCreateView; while it is null, searchUser sends nothing
     * and only ends the refresh.
     */
    private static PantoAsyncTasks pat;
    /**
     * query is the current text and lastQuery the one before it, compared to skip repeated queries
     * and to decide whether an empty first page shows the no-result message.
     */
    private String query;
    private String lastQuery;

    private ListView mListView;
    private TextView searchResultNumber;
    public UsersListViewAdapter userAdapter;
    private AdapterView.OnItemClickListener mItemClickListener;
    private EndlessScrollListener mScrollListener;
    private ImageLoader mImageLoader;

    /**
     * Every suggestion tag shares this listener. It copies the tag text into the host's search
     * field when the host is a SearchFragmentActivity, hides the keyboard and passes the text to
     * setQueryString.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String queryString = ((TextView)v).getText().toString();
            if (getActivity() instanceof SearchFragmentActivity) {
                ((SearchFragmentActivity)getActivity()).hideKeyboard();
                ((SearchFragmentActivity)getActivity()).setSearchViewText(queryString);
            }
            setQueryString(queryString);
        }
    };
    private int padding;
    private int paddingRight;
    private int paddingLeft;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.search_scope_user_fragment, container, false);
        mContext = getActivity().getBaseContext();
        searchResultNumber = (TextView) v.findViewById(R.id.tv_search_result_number);
        mFlowLayout = (FlowLayout) v.findViewById(R.id.layout_search_user);
        topContainer = v.findViewById(R.id.ll_top_container);
        noResponse = (LinearLayout) v.findViewById(R.id.ll_no_response);
        noResponseMsg = (TextView) v.findViewById(R.id.tv_no_response);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // dp-to-pixel conversion: at density 3.0, 5 dp gives 15 px, 14 dp gives 42 px, and the tag
        // spacing 2 × padding gives 30 px.
        padding = (int) (5 * dm.density);
        paddingLeft = (int) (14 * dm.density);
        paddingRight = (int) (14 * dm.density);
        flowTagLP = new FlowLayout.LayoutParams(padding*2, padding*2);

        // Runs after mContext and the padding values are set, because each tag it builds uses
        // them.
        initTopSearchLayout();
        try {
            pat = new PantoAsyncTasks(pantoOperations);
        } catch(Exception e) {

        }


        mSwipeRefreshLayout = (ScopeSwipeRefreshLayout) v.findViewById(R.id.fragment_swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary);
        mSwipeRefreshLayout.setProgressViewEndTarget(true, ScopeUtils.convertDpToPixel(75, mContext));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });
        // With both null, any non-null first query counts as a change in setQueryString.
        lastQuery = null;
        query = null;

        mImageLoader = ScopeImageUtils.getImageLoader(getActivity().getBaseContext());
        userAdapter = new UsersListViewAdapter(getActivity(), new ArrayList<UserItemFollowInfo>());
        mListView = (ListView) v.findViewById(R.id.searchResultListView);
        mListView.setAdapter(userAdapter);

        // Insert-direction loading is left empty. Appending loads the page number the listener
        // passes, using the static page size.
        mScrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMoreInsert(int page, int totalItemsCount) {
            }

            @Override
            public void onLoadMoreAppend(int page, int totalItemsCount) {
                searchUser(page, mPageSize);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                // Refresh is enabled only when item 0 is first visible and its view is flush with
                // the top or cannot be found. The child is looked up by the adapter position,
                // which for position 0 is the first child.
                View firstView = view.getChildAt(firstVisibleItem);
                if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
                    mSwipeRefreshLayout.setEnabled(true);
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a fling pauses image loading; touch scrolling and idle both resume it.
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

        // Opens the profile screen with the tapped user's id and avatar URL; an out-of-range
        // position leaves userItem null, so nothing opens.
        mItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FlurryAgent.logEvent("Search user select user");
                if (userAdapter != null) {
                    UserItem userItem = null;
                    try {
                        userItem = (UserItem) userAdapter.getItem(position);
                    } catch (IndexOutOfBoundsException e) {

                    }
                    if (userItem != null) {
                        Intent intent = new Intent();
                        intent.setClass(view.getContext(), MeActivity.class);
                        intent.putExtra("UserId", userItem.getId());
                        intent.putExtra("MediaUrl", userItem.getAvatar());
                        startActivity(intent);
                    }
                }
            }
        };
        // Attaches the paging and refresh-toggle listener and the item-tap listener to the list.
        mListView.setOnScrollListener(mScrollListener);
        mListView.setOnItemClickListener(mItemClickListener);

        return v;
    }
    /**
     * Stores the service, page size and own id in static fields, so the latest call applies to
     * every instance. The msg text and suggestions go into the arguments bundle.
     */
    public static SearchUserFragment newInstance(PantoOperations panto, int pageSize, String text,  long myId, ArrayList<String> topSearch) {
        pantoOperations = panto;
        mPageSize = pageSize;
        mMyId = myId;

        SearchUserFragment f = new SearchUserFragment();
        Bundle b = new Bundle();

        b.putString("msg", text);
        b.putStringArrayList("topSearch",topSearch);
        f.setArguments(b);

        return f;
    }
    /**
     * Builds one rounded grey tag for each non-empty string in the topSearch argument; nothing is
     * added when the argument is missing.
     */
    private void initTopSearchLayout() {

        if(getArguments() != null && getArguments().getStringArrayList("topSearch") != null){
            ArrayList<String> topSearch = getArguments().getStringArrayList("topSearch");
            for(String item:topSearch) {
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
     * Sends a request only with a task helper and a non-blank query, otherwise it just ends any
     * refresh. The query captured here is compared on reply, so results for an older query are
     * dropped.
     */
    private void searchUser(int pageNo, int pageSize) {
        if (pat != null && query != null && !query.trim().isEmpty()) {
            final String requestQuery = query;
            pat.searchUserByName(new PantoSearchUserByNameAsyncTaskCallback() {
                @Override
                public void onSearchUserByNameAsyncTaskFinished(List<UserItemFollowInfo> usersList, int pageNo) {
                    if (requestQuery.equals(query)) {
                        SearchUserFragment.this.onSearchUserByNameAsyncTaskFinished(usersList, pageNo);
                    }
                }
            }, query, pageNo, pageSize);
        } else {
            onRefreshComplete();
        }
    }

    /**
     * A changed non-null query clears the list, calls normalReset on the scroll listener and
     * redraws, without sending a request itself. It dereferences the adapter and listener without
     * checks, so it needs onCreateView to have run.
     */
    public void setQueryString(String queryString) {
        lastQuery = query;
        query = queryString;

        if(queryString != null && !queryString.equals(lastQuery)) {
            userAdapter.clear();
            mScrollListener.normalReset();
            userAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSearchUserByNameAsyncTaskFinished(List<UserItemFollowInfo> usersList, int pageNo) {
        // On a refresh the old rows are cleared only when the reply arrives, so the list stays
        // filled while loading.
        if (mIsRefreshing && userAdapter != null) {
            userAdapter.clear();
        }
        if (usersList != null && !usersList.isEmpty() && userAdapter != null) {
            userAdapter.addUsers(usersList);
            topContainer.setVisibility(View.GONE);
            noResponse.setVisibility(View.GONE);
            searchResultNumber.setVisibility(View.VISIBLE);
            // The number shown is the total number of users loaded so far.
            if (isAdded()) {
                searchResultNumber.setText(String.format(getString(R.string.user_search_result_number), userAdapter.getCount()));
            }
        } else if (pageNo == 0 && (usersList == null || usersList.isEmpty())) {
            // An empty first page shows the no-result message only when visible and attached and
            // the query differs from the previous one; empty later pages only end loading.
            if (this.isVisibleToUser() && !query.equals(lastQuery)&&getActivity() != null && isAdded()) {
                topContainer.setVisibility(View.GONE);
                searchResultNumber.setVisibility(View.GONE);
                noResponse.setVisibility(View.VISIBLE);
                noResponseMsg.setText(getString(R.string.search_no_resopnse));
            }
        }
        // Called for every delivered reply, so the spinner always stops and mIsRefreshing is
        // cleared.
        onRefreshComplete();
    }

    /**
     * Setting the flag before requesting page 0 makes the reply replace the list, and refreshReset
     * restarts the listener's paging.
     */
    private void initiateRefresh() {
        mIsRefreshing = true;
        mSwipeRefreshLayout.setRefreshing(true);
        mScrollListener.refreshReset();
        searchUser(0, mPageSize);
    }

    /**
     * setRefreshing(false) is called only while the spinner is showing, and the flag is cleared
     * either way.
     */
    private void onRefreshComplete() {
        if(mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mIsRefreshing = false;
    }
}
