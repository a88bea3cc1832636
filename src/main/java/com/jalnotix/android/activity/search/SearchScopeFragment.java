/*
 * Shows a paged, two-column grid of scopes whose caption matches a query. It also shows a row of
 * tappable suggestion tags and a no-result message, which take the grid's place when there is
 * nothing to list. A new query arrives through setQueryString, from the host activity or from a
 * tapped tag; it clears the adapter, resets the endless-scroll listener and requests page 0. Later
 * pages are requested by the scroll listener, and a pull-to-refresh sets mIsRefreshing so the next
 * reply replaces the list instead of extending it. Every request goes through searchScope, whose
 * callback drops replies for a query that is no longer current. newInstance is expected to run
 * before onCreateView, since the task helper is built from the static service it stores.
 */
package com.jalnotix.android.activity.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.me.MeOtherScopeRecyclerViewAdapter;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoSearchScopeByCaptionAsyncTaskCallback;
import com.jalnotix.android.customview.FlowLayout;
import com.jalnotix.android.customview.Fragment.ViewPagerFragment;
import com.jalnotix.android.customview.RecyclerView.EndlessRecyclerViewScrollListener;
import com.jalnotix.android.customview.ScopeSwipeRefreshLayout;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchScopeFragment extends ViewPagerFragment  implements PantoSearchScopeByCaptionAsyncTaskCallback {

    private String TAG = SearchScopeFragment.class.getSimpleName();
    private ScopeSwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * True only between the start of a pull-to-refresh and onRefreshComplete; while set, the next
     * delivered page clears the adapter before adding entries.
     */
    private boolean mIsRefreshing = false;


    /**
     * Static, so it is shared by every instance and overwritten by each newInstance call;
     * onCreateView reads it to build pat.
     */
    private static PantoOperations pantoOperations;
    private Context mContext;
    private View topContainer;
    private LinearLayout noResponse;
    private TextView noResponseMsg;
    private FlowLayout mFlowLayout;
    private TextView scopeNumber;

    FlowLayout.LayoutParams flowTagLP;
    /**
     * Static page size set by newInstance and sent with every page request, both page 0 and each
     * scroll-triggered page.
     */
    private static int mPageSize;
    /**
     * Static task helper replaced on each onCreateView; when it is null, searchScope sends nothing
     * and only ends the refresh.
     */
    private static PantoAsyncTasks pat;

    /**
     * query holds the text whose results are shown, and lastQuery holds the previous one, so
     * setQueryString can skip repeats and an empty first page can tell whether the query changed.
     */
    private String query;
    private String lastQuery;

    private RecyclerView mListView;
    public MeOtherScopeRecyclerViewAdapter scopeAdapter;
    private AdapterView.OnItemClickListener mItemClickListener;
    private EndlessRecyclerViewScrollListener
            mScrollListener;

    private ImageLoader mImageLoader;
    /**
     * Shared by every suggestion tag. The tag's own text becomes the query and, when the host is a
     * SearchFragmentActivity, is copied into its search field with the keyboard hidden; then the
     * search runs.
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
        View v = inflater.inflate(R.layout.search_scope_user_fragment_new, container, false);
        mContext = getActivity().getBaseContext();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts dp to pixels. At density 2.0, 5 dp gives 10 px vertical padding and 14 dp gives
        // 28 px side padding, and the tag layout params reuse 2 × padding, which is 20 px.
        padding = (int) (5 * dm.density);
        paddingLeft = (int) (14 * dm.density);
        paddingRight = (int) (14 * dm.density);
        flowTagLP = new FlowLayout.LayoutParams(padding*2, padding*2);

        mFlowLayout = (FlowLayout) v.findViewById(R.id.layout_user_search);
        topContainer = v.findViewById(R.id.ll_top_container);
        noResponse = (LinearLayout) v.findViewById(R.id.ll_no_response);
        noResponseMsg = (TextView) v.findViewById(R.id.tv_no_response);
        scopeNumber = (TextView) v.findViewById(R.id.tv_scope_result_number);
        // Must come after the mContext assignment and padding setup above, because each tag built
        // there reads them.
        initTopSearchLayout();
        // If construction throws, the exception is swallowed and pat keeps whatever value it had
        // before this call.
        try {
            pat = new PantoAsyncTasks(pantoOperations);
        } catch(Exception e) {

        }

        mSwipeRefreshLayout = (ScopeSwipeRefreshLayout) v.findViewById(R.id.fragment_swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary);
        // Sets where the refresh indicator stops: 75 dp, converted to pixels for this context.
        mSwipeRefreshLayout.setProgressViewEndTarget(true, ScopeUtils.convertDpToPixel(75, mContext));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });
        // Clearing both means the first setQueryString with any non-null text counts as a change
        // and starts a search.
        lastQuery = null;
        query = null;

        mImageLoader = ScopeImageUtils.getImageLoader(getActivity().getBaseContext());
        scopeAdapter = new MeOtherScopeRecyclerViewAdapter(getActivity(), new ArrayList<Scope>(), true);
        mListView = (RecyclerView) v.findViewById(R.id.searchResultListView);
        mListView.setAdapter(scopeAdapter);
        mListView.setNestedScrollingEnabled(false);
        final GridLayoutManager publicLayoutManager = new GridLayoutManager(getActivity(), 2);
        publicLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        mListView.setLayoutManager(publicLayoutManager);
        // Insert-direction loading does nothing here. Appending requests the page number the
        // listener supplies, using the fixed page size.
        mScrollListener = new EndlessRecyclerViewScrollListener() {
            @Override
            public void onLoadMoreInsert(int page, int totalItemsCount) {
            }

            @Override
            public void onLoadMoreAppend(int page, int totalItemsCount) {
                searchScope(page, mPageSize);
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                // Swipe-to-refresh is enabled only while the first visible child's top is at or
                // below the list top. With no children the position counts as 0, so an empty grid
                // can still be pulled.
                int topRowVerticalPosition =
                        (view == null || view.getChildCount() == 0) ? 0 : view.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Image loading is paused in any non-idle scroll state, dragging or settling, and
                // resumed once scrolling is idle.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    if (mImageLoader != null && mImageLoader.isInited()) {
                        mImageLoader.pause();
                    }
                } else {
                    if (mImageLoader != null && mImageLoader.isInited()) {
                        mImageLoader.resume();
                    }
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        };

        // Opens the scope screen for the tapped position, passing the whole scope plus its id and
        // caption; a position outside the adapter leaves scopeItem null, so nothing opens.
        mItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FlurryAgent.logEvent("Search scope select scope");
                if (scopeAdapter != null) {
                    ScopeBase scopeItem = null;
                    try {
                        scopeItem = scopeAdapter.getItem(position);
                    } catch (IndexOutOfBoundsException e) {

                    }
                    if (scopeItem != null) {
                        Intent intent = new Intent();
                        intent.setClass(view.getContext(), ScopeMineActivity.class);
                        intent.putExtra("Scope", scopeItem);
                        intent.putExtra("ScopeId", scopeItem.getId());
                        intent.putExtra("ScopeName", scopeItem.getCaption());
                        startActivity(intent);
                    }
                }
            }
        };

        mListView.addOnScrollListener(mScrollListener);

        return v;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10 with RESULT_OK is handled. UpdateScope and DeleteScope equal to 0
        // mean the action happened, and a missing extra reads as -1 and is ignored. Both can apply
        // to one result, update first and then removal by ScopeId.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                int updating = data.getIntExtra("UpdateScope", -1);
                if (updating == 0) {
                    Scope newEntry = (Scope) data.getSerializableExtra("Scope");
                    if (newEntry != null) {
                        scopeAdapter.updateEntry(newEntry);
                    }
                }

                int deleting = data.getIntExtra("DeleteScope", -1);
                if (deleting == 0) {
                    long deleteEntryId = data.getLongExtra("ScopeId", -1);
                    scopeAdapter.removeEntry(deleteEntryId);
                }
            }
        }
    }

    /**
     * Adds one rounded grey tag per non-empty string in the topSearch argument; null or empty
     * entries are skipped, and a missing list adds nothing.
     */
    private void initTopSearchLayout() {
        if(getArguments()!= null && getArguments().getStringArrayList("topSearch") !=null){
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
     * Stores the service and page size in static fields shared by all instances, while the msg
     * text and suggestion list go into this fragment's arguments.
     */
    public static SearchScopeFragment newInstance(PantoOperations panto, int pageSize, String text,  ArrayList<String> topStrings) {
        pantoOperations = panto;
        mPageSize = pageSize;
        SearchScopeFragment f = new SearchScopeFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);
        b.putStringArrayList("topSearch",topStrings);
        f.setArguments(b);
        return f;
    }

    /**
     * Sends a request only when a task helper exists and the query has non-whitespace text;
     * otherwise it just ends any refresh in progress. The query is captured at request time. A
     * late reply for "cat" that arrives after the query became "dog" fails the equals check and is
     * discarded.
     */
    private void searchScope(int pageNo, int pageSize) {
        if (pat != null && query != null && !query.trim().isEmpty()) {
            final String requestQuery = query;
            pat.searchScopeByCaption(new PantoSearchScopeByCaptionAsyncTaskCallback() {
                @Override
                public void onSearchScopeByCaptionAsyncTaskFinished(List<Scope> scopes, int pageNo) {
                    if (requestQuery.equals(query)) {
                        SearchScopeFragment.this.onSearchScopeByCaptionAsyncTaskFinished(scopes, pageNo);
                    }
                }
            }, query, pageNo, pageSize);
        } else {
            onRefreshComplete();
        }
    }

    @Override
    public void onSearchScopeByCaptionAsyncTaskFinished(List<Scope> scopes, int pageNo) {
        // On a pull-to-refresh the old entries are removed only when the reply arrives, so the
        // list stays filled while waiting.
        if (mIsRefreshing && scopeAdapter != null) {
            scopeAdapter.clear();
        }
        if (scopes != null && !scopes.isEmpty() && scopeAdapter != null) {
            scopeAdapter.addEntries(scopes);
            topContainer.setVisibility(View.GONE);
            noResponse.setVisibility(View.GONE);
            scopeNumber.setVisibility(View.VISIBLE);
            // The count shown is the total number of entries loaded so far.
            scopeNumber.setText(String.format(getString(R.string.scope_search_number), scopeAdapter.getItemCount()));
        } else if (pageNo == 0 && (scopes == null || scopes.isEmpty())) {
            // An empty first page shows the no-result message only when the fragment is visible
            // and attached and the query differs from the previous one. An empty later page only
            // ends loading. The query is non-null here because searchScope only sends non-null
            // queries.
            if (this.isVisibleToUser() && !query.equals(lastQuery)&&getActivity() != null && isAdded()) {
                topContainer.setVisibility(View.GONE);
                scopeNumber.setVisibility(View.GONE);
                noResponse.setVisibility(View.VISIBLE);
                noResponseMsg.setText(getResources().getString(R.string.search_no_resopnse));
            }
        }
        // Runs for every delivered reply, stopping the spinner and clearing mIsRefreshing.
        onRefreshComplete();
    }
    /**
     * Moves query into lastQuery before storing the new value, so lastQuery always holds the
     * previous call's query. A search starts only for non-null text that differs from it, and only
     * once onCreateView has built the adapter and scroll listener; before that the text is still
     * stored.
     */
    public void setQueryString(String queryString) {
        lastQuery = query;
        query = queryString;
        if (queryString != null && !queryString.equals(lastQuery) && scopeAdapter != null && mScrollListener != null) {
            scopeAdapter.clear();
            scopeAdapter.notifyDataSetChanged();
            mScrollListener.refreshReset();
            searchScope(0, mPageSize);
        }
    }

    /**
     * The flag is set before requesting page 0 so the reply replaces the list, and the scroll
     * listener is reset so its page counting starts over.
     */
    private void initiateRefresh() {
        mIsRefreshing = true;
        mSwipeRefreshLayout.setRefreshing(true);
        mScrollListener.refreshReset();
        searchScope(0, mPageSize);
    }

    /**
     * Checks isRefreshing first, so setRefreshing(false) is called only while the spinner is on.
     */
    private void onRefreshComplete() {
        if(mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mIsRefreshing = false;
    }
}
