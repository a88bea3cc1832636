// Stand-in for XRecyclerView: a RecyclerView that asks for more at the end of the list (showing its footer meanwhile) and refreshes on a pull down at the top.
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class XRecyclerView extends RecyclerView {
    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    private static final int TYPE_FOOTER = -10001;
    private LoadingListener mListener;
    private View mFootView;
    private boolean mPullRefreshEnabled = true, mLoadingMore, mNoMore, mRefreshing;
    private float mDownY;

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFootView = new CustomLoadingFooter(context);
        mFootView.setVisibility(GONE);
    }

    public void setPullRefreshEnabled(boolean enabled) { mPullRefreshEnabled = enabled; }

    public void setFootView(View view) {
        mFootView = view;
        mFootView.setVisibility(mLoadingMore ? VISIBLE : GONE);
    }

    /**
     * The style is ignored here; XRecyclerView applies it to the progress indicator in its footer.
     */
    public void setLoadingMoreProgressStyle(int style) {}

    public void setLoadingListener(LoadingListener listener) { mListener = listener; }

    /**
     * Here this only hides the footer, where XRecyclerView's footer switches to a no-more-items
     * state.
     */
    public void setNoMore(boolean noMore) {
        mNoMore = noMore;
        loadMoreComplete();
    }

    public void loadMoreComplete() {
        mLoadingMore = false;
        mFootView.setVisibility(GONE);
    }

    public void refreshComplete() { mRefreshing = false; }

    @Override
    public void setAdapter(Adapter adapter) { super.setAdapter(adapter == null ? null : new WrapAdapter(adapter)); }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        LayoutManager lm = getLayoutManager();
        if (state != SCROLL_STATE_IDLE || mListener == null || mLoadingMore || mNoMore || mRefreshing
                || !(lm instanceof LinearLayoutManager) || getAdapter() == null) return;
        if (((LinearLayoutManager) lm).findLastVisibleItemPosition() >= getAdapter().getItemCount() - 2) {
            mLoadingMore = true;
            mFootView.setVisibility(VISIBLE);
            mListener.onLoadMore();
        }
    }

    /**
     * The pull is judged here only from the finger's travel of more than 80 dp at the top of the
     * list, with no refresh header drawn, unlike XRecyclerView's pull-down header.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) mDownY = e.getRawY();
        else if (e.getActionMasked() == MotionEvent.ACTION_UP && mPullRefreshEnabled && mListener != null && !mRefreshing
                && !canScrollVertically(-1) && e.getRawY() - mDownY > 80 * getResources().getDisplayMetrics().density) {
            mRefreshing = true;
            mNoMore = false;
            mListener.onRefresh();
        }
        return super.onTouchEvent(e);
    }

    private class WrapAdapter extends Adapter<ViewHolder> {
        private final Adapter<ViewHolder> mInner;

        @SuppressWarnings("unchecked")
        WrapAdapter(Adapter inner) {
            mInner = inner;
            mInner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override public void onChanged() { notifyDataSetChanged(); }
                @Override public void onItemRangeChanged(int start, int count) { notifyItemRangeChanged(start, count); }
                @Override public void onItemRangeInserted(int start, int count) { notifyItemRangeInserted(start, count); }
                @Override public void onItemRangeRemoved(int start, int count) { notifyItemRangeRemoved(start, count); }
                @Override public void onItemRangeMoved(int from, int to, int count) { notifyDataSetChanged(); }
            });
        }

        @Override
        public int getItemCount() { return mInner.getItemCount() + 1; }

        @Override
        public int getItemViewType(int position) {
            return position == mInner.getItemCount() ? TYPE_FOOTER : mInner.getItemViewType(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != TYPE_FOOTER) return mInner.onCreateViewHolder(parent, viewType);
            if (mFootView.getParent() != null) ((ViewGroup) mFootView.getParent()).removeView(mFootView);
            return new ViewHolder(mFootView) {};
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (position < mInner.getItemCount()) mInner.onBindViewHolder(holder, position);
        }
    }
}
