/*
 * Lists scopes found by caption search in a paged list with pull-to-refresh. setQueryString
 * records a new query, clears the list and bumps a generation counter; the scroll listener then
 * asks searchScope for pages, and each request's callback drops its result if the query changed
 * after it was sent. Pull-to-refresh does not search: it asks a JalnoTixMainFragmentActivity host
 * to reload features, and the public onRefreshComplete stops the spinner. Tapping an item opens
 * ScopeMineActivity, and onActivityResult applies the scope updates or deletions that come back.
 * Views, adapter and task helper are built in onCreateView, so the public setters change the list
 * only after it has run.
 */
package com.jalnotix.android.activity.main;

import android.app.Activity;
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
import com.jalnotix.android.activity.me.MeScopeImageAdapter;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoSearchScopeByCaptionAsyncTaskCallback;
import com.jalnotix.android.customview.Fragment.ViewPagerFragment;
import com.jalnotix.android.customview.ScopeSwipeRefreshLayout;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class MainScopeFragment extends ViewPagerFragment implements PantoSearchScopeByCaptionAsyncTaskCallback {
    private static PantoOperations pantoOperations;
    private ListView mListView;
    private AdapterView.OnItemClickListener mItemClickListener;
    private EndlessScrollListener mScrollListener;
    private String query;
    private String lastQuery;
    public MeScopeImageAdapter scopeAdapter;
    private Context mContext;
    private static int mPageSize;
    private String TAG = MainScopeFragment.class.getSimpleName();
    private ImageLoader mImageLoader;
    /**
     * Static: each onCreateView replaces it for all instances. A constructor failure is swallowed,
     * and searchScope sends nothing while it is null.
     */
    private static PantoAsyncTasks pat;
    private boolean mIsRefreshing = false;
    /**
     * Incremented on every query change that clears the list; searchScope's callbacks compare
     * against it to drop stale results.
     */
    private int mQueryGeneration = 0;
    private ScopeSwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_scope_user_fragment, container, false);
        this.mContext = this.getActivity().getBaseContext();

        try{
            this.pat = new PantoAsyncTasks(pantoOperations);
        }catch(Exception e){
        }
        mSwipeRefreshLayout = (ScopeSwipeRefreshLayout) rootView.findViewById(R.id.fragment_swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.pantoblue3);
        mSwipeRefreshLayout.setProgressViewEndTarget(true, ScopeUtils.convertDpToPixel(75,mContext));
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });

        this.mImageLoader = ScopeImageUtils.getImageLoader(this.getActivity().getBaseContext());
        this.scopeAdapter = new MeScopeImageAdapter(this.getActivity(), new ArrayList<>());

        this.mListView = (ListView) rootView.findViewById(R.id.searchResultListView);
        this.mListView.setAdapter(this.scopeAdapter);
        this.mScrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMoreAppend(int page, int totalItemsCount) {
                // Each page is a caption search for the current query; a null or blank query sends
                // nothing.
                searchScope(page, mPageSize);
            }

            @Override
            public void onLoadMoreInsert(int page, int totalItemsCount) {}

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pause image loading while flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    if (mImageLoader != null&& mImageLoader.isInited()) mImageLoader.pause();
                } else {
                    if (mImageLoader != null&& mImageLoader.isInited()) mImageLoader.resume();
                }
            }
        };

        this.mItemClickListener = new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FlurryAgent.logEvent("Search scope select scope");
                if(scopeAdapter!=null){
                    ScopeBase selectedScope = null;
                    try{
                        // A position past the adapter's end is caught and leaves selectedScope
                        // null, so the tap does nothing.
                        selectedScope =scopeAdapter.getItem(position);
                    }catch(IndexOutOfBoundsException e){
                    }
                    if(selectedScope!=null){
                        Intent intent = new Intent();
                        intent.setClass(view.getContext(), ScopeMineActivity.class);
                        intent.putExtra("Scope", selectedScope);
                        intent.putExtra("ScopeId", selectedScope.getId());
                        intent.putExtra("ScopeName", selectedScope.getCaption());
                        startActivity(intent);
                    }
                }
            }
        };
        this.mListView.setOnScrollListener(this.mScrollListener);
        this.mListView.setOnItemClickListener(this.mItemClickListener);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles request code 10 with RESULT_OK only. Missing extras default to -1, so only an
        // explicit 0 triggers an update or a delete. The two checks are independent, so one result
        // can do both.
        if(requestCode==10 && resultCode==Activity.RESULT_OK){
            int updateScopeRcode = data.getIntExtra("UpdateScope", -1);
            if(updateScopeRcode ==0){
                Scope scope = (Scope)data.getSerializableExtra("Scope");
                if(scope!=null){
                    this.scopeAdapter.updateEntry(scope);
                }
            }
            int deleteScopeRcode =  data.getIntExtra("DeleteScope", -1);
            if(deleteScopeRcode==0){
                long scopeId = data.getLongExtra("ScopeId", -1L);
                // A missing ScopeId passes -1 to removeEntry.
                this.scopeAdapter.removeEntry(scopeId);
            }
        }
    }

    /**
     * Sets the static client and page size, so they apply to every instance, including ones
     * already created.
     */
    public static MainScopeFragment newInstance(PantoOperations inputPantoOperations, int pageSize,String input){
        pantoOperations = inputPantoOperations;
        mPageSize= pageSize;
        MainScopeFragment fragment = new MainScopeFragment();
        Bundle args = new Bundle();
        args.putString("msg", input);
        fragment.setArguments(args);
        return fragment;
    }

    public void setData(List<Scope> dataList){
        // Adds only a non-empty list, and does nothing before onCreateView has created the
        // adapter.
        if(dataList!=null && (!dataList.isEmpty()) && this.scopeAdapter!=null){
            this.scopeAdapter.addEntries(dataList);
        }
    }

    public void clearData(){
        if(scopeAdapter!=null){
            this.scopeAdapter.clear();
        }
    }

    private void searchScope(int pageNo, int pageSize){
        // Example: a page for "sea" is sent at generation 2; the user then types "sky",
        // setQueryString raises the counter to 3, and the late "sea" result is dropped instead of
        // mixing into the new list. The fragment itself is not passed as the callback, so every
        // caption result goes through this check.
        if(this.pat!=null && query!=null && (!query.trim().isEmpty())){
            final int generation = this.mQueryGeneration;
            this.pat.searchScopeByCaption(new PantoSearchScopeByCaptionAsyncTaskCallback() {
                @Override
                public void onSearchScopeByCaptionAsyncTaskFinished(List<Scope> scopeList, int pageNo) {
                    if (generation == mQueryGeneration) {
                        MainScopeFragment.this.onSearchScopeByCaptionAsyncTaskFinished(scopeList, pageNo);
                    }
                }
            }, this.query, pageNo, pageSize);
        }
    }
    @Override
    public void onSearchScopeByCaptionAsyncTaskFinished(List<Scope> scopeList,int pageNo) {
        // A non-empty page is appended. An empty first page shows the no-result toast only when
        // the query differs from the previous one.
        if(scopeList!=null && (!scopeList.isEmpty()) && this.scopeAdapter!=null){
            this.scopeAdapter.addEntries(scopeList);
        }else if(pageNo==0 && (scopeList==null || scopeList.isEmpty()) && this.isVisibleToUser() && !query.equals(lastQuery) && this.getActivity()!=null &&this.isAdded()){
            ScopeUtils.toast(this.getString(R.string.search_activity_search_scopes_no_result), this.mContext);
        }
    }

    public void setQueryString(String query) {
        this.lastQuery = this.query;
        this.query = query;

        // The generation rises only here and only once the views exist, so a query set before
        // onCreateView neither clears the list nor invalidates requests, though lastQuery still
        // moves.
        if(query!=null && !query.equals(lastQuery) && this.scopeAdapter!=null && this.mScrollListener!=null ){
            this.mQueryGeneration++;
            this.scopeAdapter.clear();
            this.mScrollListener.normalReset();
            this.scopeAdapter.notifyDataSetChanged();
        }
    }

    private void initiateRefresh() {
        // Sets the flag that onRefreshComplete clears; no caption search is sent from here.
        mIsRefreshing = true;

        mSwipeRefreshLayout.setRefreshing(true);

        // Reset rank to the top
        mScrollListener.refreshReset();

        // reload the features through the hosting activity
        getFeatures();
    }

    /**
     * Stops the spinner only if it is running, then clears the refresh flag.
     */
    public void onRefreshComplete() {
        if (mSwipeRefreshLayout != null) {
            if (mSwipeRefreshLayout.isRefreshing())
                mSwipeRefreshLayout.setRefreshing(false);
        }
        mIsRefreshing = false;
    }

    private void getFeatures() {
        // Only a JalnoTixMainFragmentActivity host reloads; any other host leaves the list
        // unchanged.
        if(this.getActivity()!=null&&this.getActivity() instanceof JalnoTixMainFragmentActivity){
            ((JalnoTixMainFragmentActivity)this.getActivity()).getFeaturesUsingCurrentLocation();
        }
    }
}
