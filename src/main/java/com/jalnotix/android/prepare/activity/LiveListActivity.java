/*
 * Shows a screen of live items: a looping banner pager of current entries above a vertical list of
 * past entries, with a toolbar that fades in as the app bar collapses. onCreate builds the views,
 * shows a loading dialog and requests the list through NetworkApi. mListener fills
 * mBannerFragments and mItemInfo, the lists both adapters were built around; mErrorListener only
 * dismisses the dialog and shows the error. The banner list is padded with one copy at each end,
 * so the page listener can jump from a copy to the matching real page and make scrolling appear
 * endless.
 */
package com.jalnotix.android.prepare.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.adapter.LiveRecyclerAdapter;
import com.jalnotix.android.prepare.adapter.PageFragmentAdapter;
import com.jalnotix.android.prepare.bean.FeatureItemInfo;
import com.jalnotix.android.prepare.bean.LiveListBean;
import com.jalnotix.android.prepare.fragment.LiveBannerFragment;
import com.jalnotix.android.prepare.network.NetworkApi;

import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;

public class LiveListActivity extends FragmentActivity implements View.OnClickListener {
    private Toolbar mToolbar;
    private ViewPager mBannerVp;
    private TextView mPageIndexTv;

    private PageFragmentAdapter mBannerAdapter;
    private ScheduledExecutorService mScheduledExecutorService;
    /**
     * Banner pages in pager order. Once loaded, it holds N+2 fragments: a copy of the last item,
     * the N items, then a copy of the first item.
     */
    private ArrayList<Fragment> mBannerFragments = new ArrayList<>();
    private LiveRecyclerAdapter mItemAdapter;
    /**
     * Past-live rows shown by mItemAdapter. The list is only cleared and refilled in place, never
     * replaced, because the adapter was constructed with this instance.
     */
    private ArrayList<FeatureItemInfo> mItemInfo = new ArrayList<>();
    private SwipeRefreshLayout mRefreshLayout;


    private ProgressDialog mLoadingDialog;
    /**
     * Format for the banner counter, filled as current position and number of real items, for
     * example 2/5.
     */
    private String formatIndex = "%d/%d";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_layout);
        initView();
        // The dialog is created inside initView, so this call must come after it.
        mLoadingDialog.show();
        NetworkApi.getLiveList(mListener, mErrorListener);
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_toolbar_back).setOnClickListener(this);
        mToolbar = (Toolbar) findViewById(R.id.bar_old_live);
        mPageIndexTv = (TextView) findViewById(R.id.tv_page_index);
        ((AppBarLayout)findViewById(R.id.layout_appbar)).addOnOffsetChangedListener(mOffSetChangeListener);
        mBannerVp = (ViewPager) findViewById(R.id.vp_banner);
        mBannerAdapter = new PageFragmentAdapter(getSupportFragmentManager(), mBannerFragments);
        mBannerVp.setAdapter(mBannerAdapter);
        mBannerVp.addOnPageChangeListener(mPageChangeListener);
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.rv_content);
        mItemAdapter = new LiveRecyclerAdapter(this, mItemInfo);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mItemAdapter);
        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.setMessage(getString(R.string.general_loading_message));
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.layout_refresh);
        // Pull-to-refresh is switched off here. If the layout is enabled, the listener below
        // re-requests the same list with the same callbacks.
        mRefreshLayout.setEnabled(false);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                NetworkApi.getLiveList(mListener, mErrorListener);
            }
        });
    }

    /**
     * The listener fields are initialised during construction, before onCreate runs, so initView
     * can register them even though they are declared further down.
     */
    private AppBarLayout.OnOffsetChangedListener mOffSetChangeListener = new AppBarLayout.OnOffsetChangedListener() {
        // Total collapse distance of the app bar, read on the first offset callback and then
        // reused; -1 means it has not been read yet.
        int scrollRange = -1;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (scrollRange == -1){
                scrollRange = appBarLayout.getTotalScrollRange();
            }
            int show = 150;
            // The toolbar appears only in the last 150 pixels of collapse. scrollRange +
            // verticalOffset is the distance left to collapse, since verticalOffset runs from 0
            // down to -scrollRange. With scrollRange 400 and offset -300, 100 is left, so alpha is
            // (150-100)/150, about 0.33, reaching 1 when fully collapsed.
            if (scrollRange + verticalOffset < show){
                float alpha = ((float)(show-(scrollRange + verticalOffset)))/(float)show;
                mToolbar.setAlpha(alpha);
                mToolbar.setVisibility(View.VISIBLE);
            }else{
                mToolbar.setVisibility(View.GONE);
            }
        }
    };

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        // Last selected page, kept so the idle callback knows whether the pager stopped on a
        // padding copy.
        private int position;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            this.position = position;
            // Pages 0 and size-1 are copies, so the counter changes only on real pages, and page p
            // shows p out of size-2. For example, with 5 real items (7 fragments), page 1 shows
            // 1/5 and page 5 shows 5/5.
            if (position != 0 && position != mBannerFragments.size() -1) {
                mPageIndexTv.setText(String.format(formatIndex, position, mBannerFragments.size()-2));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Jumping only once scrolling is idle, and without animation, swaps a copy for its
            // real page with no visible move. The last page (copy of the first item) goes to page
            // 1, and page 0 (copy of the last item) goes to count-2, the real last item.
            if (state == ViewPager.SCROLL_STATE_IDLE){
                if (position == mBannerAdapter.getCount()-1){
                    mBannerVp.setCurrentItem(1,false);
                }else if (position == 0){
                    mBannerVp.setCurrentItem(mBannerAdapter.getCount()-2,false);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_back:
            case R.id.iv_toolbar_back:
                finish();
        }
    }

    /**
     * Each success rebuilds both lists from scratch, so a repeated request replaces the shown data
     * instead of appending to it.
     */
    private Response.Listener<LiveListBean> mListener = new Response.Listener<LiveListBean>() {
        @Override
        public void onResponse(LiveListBean response) {
            if (mLoadingDialog!=null && mLoadingDialog.isShowing()){
                mLoadingDialog.dismiss();
            }
            mBannerFragments.clear();
            mItemInfo.clear();
            // When live is null or empty, the else branch collapses the app bar without animation,
            // so the empty banner is not shown.
            if (response.live != null && response.live.size() != 0){
                mPageIndexTv.setText(String.format(formatIndex, 1, response.live.size()));
                // A copy of the last item goes first and a copy of the first item goes last,
                // forming the wrap-around padding that mPageChangeListener relies on.
                mBannerFragments.add(LiveBannerFragment.newInstance(response.live.get(response.live.size()-1)));
                for (FeatureItemInfo itemInfo : response.live) {
                    mBannerFragments.add(LiveBannerFragment.newInstance(itemInfo));
                }
                mBannerFragments.add(LiveBannerFragment.newInstance(response.live.get(0)));
                mBannerAdapter.notifyDataSetChanged();
                // Start on page 1, the first real item, so the counter text set above matches the
                // shown page.
                mBannerVp.setCurrentItem(1);
            }else{
                ((AppBarLayout)findViewById(R.id.layout_appbar)).setExpanded(false,false);
            }
            if (response.oldLive != null){
                mItemInfo.addAll(response.oldLive);
                mItemAdapter.notifyDataSetChanged();

            }
        }
    };

    /**
     * On failure the dialog is dismissed and the error message is shown in a toast; the lists keep
     * whatever they held.
     */
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (mLoadingDialog!=null && mLoadingDialog.isShowing()){
                mLoadingDialog.dismiss();
            }
            Toast.makeText(LiveListActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    };
}
