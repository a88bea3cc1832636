// Stand-in for HListView's AbsHListView: lays out only the visible adapter items side by side, scrolls and flings them, and reports scroll states.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsHListView extends AdapterView<ListAdapter> {
    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    ListAdapter mAdapter;
    int mDividerWidth, mOffset;
    private boolean mDataChanged, mDragging;
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE, mLastFlingX;
    private float mDownX, mLastX;
    private OnScrollListener mOnScrollListener;
    private VelocityTracker mVelocity;
    private final OverScroller mScroller;
    private final int mTouchSlop, mMinFling, mMaxFling;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() { onChanged(); }
    };

    public AbsHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFling = vc.getScaledMinimumFlingVelocity();
        mMaxFling = vc.getScaledMaximumFlingVelocity();
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(mObserver);
        mFirstPosition = 0;
        mOffset = 0;
        mDataChanged = true;
        requestLayout();
    }

    /**
     * Does not call onScroll at once, as the library's setter does; the first report comes with
     * the next layout.
     */
    public void setOnScrollListener(OnScrollListener listener) { mOnScrollListener = listener; }

    public void smoothScrollBy(int distance, int duration) {
        if (distance == 0) return;
        mScroller.startScroll(0, 0, distance, 0, duration);
        mLastFlingX = 0;
        reportScrollState(OnScrollListener.SCROLL_STATE_FLING);
        postInvalidateOnAnimation();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int h = MeasureSpec.getSize(heightSpec);
        if (MeasureSpec.getMode(heightSpec) != MeasureSpec.EXACTLY && mAdapter != null && mAdapter.getCount() > 0) {
            View v = mAdapter.getView(0, null, this);
            LayoutParams lp = v.getLayoutParams();
            v.measure(MeasureSpec.UNSPECIFIED, lp != null && lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : MeasureSpec.UNSPECIFIED);
            int want = v.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            h = MeasureSpec.getMode(heightSpec) == MeasureSpec.AT_MOST ? Math.min(h, want) : want;
        }
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) { layoutChildren(); }

    /**
     * There is no recycle bin, unlike the library: a view is reused only if it held the same
     * position in the last layout and the data has not changed, and getView always gets a null
     * convertView.
     */
    private View obtain(int position, SparseArray<View> old) {
        View v = old.get(position);
        if (v != null) old.remove(position);
        else v = mAdapter.getView(position, null, this);
        LayoutParams lp = v.getLayoutParams();
        if (lp == null) v.setLayoutParams(lp = generateDefaultLayoutParams());
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        v.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : MeasureSpec.UNSPECIFIED,
                MeasureSpec.makeMeasureSpec(lp.height >= 0 ? lp.height : h, lp.height == LayoutParams.WRAP_CONTENT ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY));
        return v;
    }

    void layoutChildren() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        SparseArray<View> old = new SparseArray<View>();
        if (!mDataChanged) for (int i = 0; i < getChildCount(); i++) old.put(mFirstPosition + i, getChildAt(i));
        mDataChanged = false;
        removeAllViewsInLayout();
        if (count == 0) {
            mFirstPosition = mOffset = 0;
            return;
        }
        if (getWidth() == 0) return;
        int start = getPaddingLeft(), end = getWidth() - getPaddingRight();
        int first = Math.max(0, Math.min(mFirstPosition, count - 1)), left = start + mOffset;
        List<View> views = new ArrayList<View>();
        for (int x = left, p = first; x < getWidth() && p < count; p++) {
            views.add(obtain(p, old));
            // Dividers are only gaps here, with nothing drawn in them, unlike the library's
            // divider drawable.
            x += views.get(views.size() - 1).getMeasuredWidth() + mDividerWidth;
            if (p == count - 1 && x - mDividerWidth < end) left += end - (x - mDividerWidth);
        }
        while (left > 0 && first > 0) {
            View v = obtain(--first, old);
            views.add(0, v);
            left -= v.getMeasuredWidth() + mDividerWidth;
        }
        if (first == 0 && left > start) left = start;
        while (views.size() > 1 && left + views.get(0).getMeasuredWidth() + mDividerWidth <= 0) {
            left += views.remove(0).getMeasuredWidth() + mDividerWidth;
            first++;
        }
        int x = left;
        for (View v : views) {
            if (x >= getWidth()) break;
            addViewInLayout(v, -1, v.getLayoutParams(), true);
            v.layout(x, getPaddingTop(), x + v.getMeasuredWidth(), getPaddingTop() + v.getMeasuredHeight());
            x += v.getMeasuredWidth() + mDividerWidth;
        }
        mFirstPosition = first;
        mOffset = left - start;
        invalidate();
        if (mOnScrollListener != null) mOnScrollListener.onScroll(this, mFirstPosition, getChildCount(), count);
    }

    private boolean scrollContent(int dx) {
        int first = mFirstPosition, offset = mOffset;
        // Each scroll step runs a full layoutChildren, which detaches and re-adds every child,
        // where the library shifts the existing children and fills only the gap.
        mOffset -= dx;
        layoutChildren();
        return first != mFirstPosition || offset != mOffset;
    }

    private void reportScrollState(int state) {
        if (state == mScrollState) return;
        mScrollState = state;
        if (mOnScrollListener != null) mOnScrollListener.onScrollStateChanged(this, state);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            int dx = mScroller.getCurrX() - mLastFlingX;
            mLastFlingX = mScroller.getCurrX();
            if (!scrollContent(dx) && dx != 0) mScroller.abortAnimation();
            postInvalidateOnAnimation();
        } else if (mScrollState == OnScrollListener.SCROLL_STATE_FLING) {
            reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = mLastX = e.getX();
            mDragging = !mScroller.isFinished();
            mScroller.abortAnimation();
            if (mDragging) reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !mDragging && Math.abs(e.getX() - mDownX) > mTouchSlop) {
            startDrag(e.getX());
        }
        return mDragging;
    }

    private void startDrag(float x) {
        mDragging = true;
        mLastX = x;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        reportScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mVelocity == null) mVelocity = VelocityTracker.obtain();
        mVelocity.addMovement(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onInterceptTouchEvent(e);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(e.getX() - mDownX) > mTouchSlop) startDrag(e.getX());
                if (mDragging) {
                    scrollContent((int) (mLastX - e.getX()));
                    mLastX = e.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocity.computeCurrentVelocity(1000, mMaxFling);
                int v = (int) -mVelocity.getXVelocity();
                if (mDragging && e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(v) > mMinFling) {
                    // The fling is unbounded and ends when its velocity runs out or when a step no
                    // longer moves the content at either end; there is no overscroll or edge glow,
                    // which the library draws.
                    mScroller.fling(0, 0, v, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                    mLastFlingX = 0;
                    reportScrollState(OnScrollListener.SCROLL_STATE_FLING);
                    postInvalidateOnAnimation();
                } else if (mDragging) {
                    reportScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A tap that never passed the touch slop clicks the child under it on
                    // ACTION_UP; there is no pressed state, long press or selector drawing, unlike
                    // the library.
                    for (int i = 0; i < getChildCount(); i++) {
                        View c = getChildAt(i);
                        if (e.getX() >= c.getLeft() && e.getX() < c.getRight()) {
                            performItemClick(c, mFirstPosition + i, mAdapter.getItemId(mFirstPosition + i));
                            break;
                        }
                    }
                }
                mDragging = false;
                mVelocity.recycle();
                mVelocity = null;
                break;
        }
        return true;
    }
}
