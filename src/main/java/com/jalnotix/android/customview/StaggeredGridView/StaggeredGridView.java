package com.jalnotix.android.customview.StaggeredGridView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.jalnotix.android.customview.HorizontalListView;

/**
 * Shows the rows of a ListAdapter in two columns of uneven heights, each item going to the
 * shorter column (the support library's StaggeredGridLayoutManager does the layout). Item clicks
 * and scrolling are reported as an AbsListView would (with no AdapterView/AbsListView argument).
 */
public class StaggeredGridView extends RecyclerView {
    private static final int COLUMNS = 2;
    private HorizontalListView.ListAdapterBridge mBridge;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private OnScrollListener mScrollListener;

    public StaggeredGridView(Context context) {
        this(context, null);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new StaggeredGridLayoutManager(COLUMNS, StaggeredGridLayoutManager.VERTICAL));
    }

    public void setAdapter(ListAdapter adapter) {
        mBridge = new HorizontalListView.ListAdapterBridge(this, adapter);
        mBridge.setOnItemClickListener(mOnItemClickListener);
        setAdapter(mBridge);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
        if (mBridge != null) {
            mBridge.setOnItemClickListener(listener);
            mBridge.notifyDataSetChanged();
        }
    }

    public int getHeaderViewsCount() {
        return 0;
    }

    public void setOnScrollListener(final AbsListView.OnScrollListener listener) {
        clearOnScrollListeners();
        addOnScrollListener(mScrollListener = new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // RecyclerView's idle, dragging and settling have AbsListView's values
                listener.onScrollStateChanged(null, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int first = Integer.MAX_VALUE;
                for (int p : ((StaggeredGridLayoutManager) getLayoutManager()).findFirstVisibleItemPositions(null)) {
                    if (p >= 0) first = Math.min(first, p);
                }
                listener.onScroll(null, first == Integer.MAX_VALUE ? 0 : first, getChildCount(),
                        getAdapter() == null ? 0 : getAdapter().getItemCount());
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // as an AbsListView, report the visible range after each layout, so an empty list asks for its first page
        if (mScrollListener != null) mScrollListener.onScrolled(this, 0, 0);
    }
}
