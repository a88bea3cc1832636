/*
 * Draws a separate copy of the current section's header over the list, after the list's children
 * are drawn. On each draw, dispatchDraw searches back from the first visible row for the nearest
 * pinned row. It builds that row's view only when it differs from the cached mPinnedPosition, then
 * shifts it up when the next pinned row reaches it. A DataSetObserver clears the cache when the
 * data changes. The observer is registered and unregistered through setAdapter and window attach
 * and detach, and mObserverRegistered records whether it is currently registered.
 */
package com.jalnotix.android.customview.ListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header row of the current section (a row whose view type the adapter
 * marks pinned) drawn at its top; the next section's header pushes it up and out.
 */
public class PinnedSectionListView extends ListView {

    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private PinnedSectionListAdapter mPinnedAdapter;
    private View mPinnedView;
    private int mPinnedPosition = -1;
    private ListAdapter mObservedAdapter;
    private DataSetObserver mObserver;
    private boolean mObserverRegistered;

    public PinnedSectionListView(Context context) {
        super(context);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // An adapter without the pinned-section interface pins nothing; dispatchDraw returns early
        // while this is null.
        mPinnedAdapter = adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
        mPinnedPosition = -1;
        // The old adapter loses the observer before the field is replaced, since afterwards there
        // is no reference left to unregister from.
        if (mObserverRegistered) {
            mObservedAdapter.unregisterDataSetObserver(mObserver);
            mObserverRegistered = false;
        }
        mObservedAdapter = adapter;
        if (adapter != null) {
            if (mObserver == null) {
                // Created once and reused for every adapter set afterwards.
                mObserver = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        mPinnedPosition = -1;
                    }
                };
            }
            adapter.registerDataSetObserver(mObserver);
            mObserverRegistered = true;
        }
        super.setAdapter(adapter);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mObservedAdapter != null && mObserver != null && !mObserverRegistered) {
            mObservedAdapter.registerDataSetObserver(mObserver);
            mObserverRegistered = true;
            // Changes made while detached were not observed, so the pinned view is rebuilt.
            mPinnedPosition = -1;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mObserverRegistered) {
            mObservedAdapter.unregisterDataSetObserver(mObserver);
            mObserverRegistered = false;
        }
    }

    private boolean isPinned(int listPosition) {
        // List positions include header views, while the adapter's positions start after them, so
        // header and footer views are never pinned.
        int position = listPosition - getHeaderViewsCount();
        return position >= 0 && position < mPinnedAdapter.getCount()
                && mPinnedAdapter.isItemViewTypePinned(mPinnedAdapter.getItemViewType(position));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mPinnedAdapter == null || getChildCount() == 0) return;
        int first = getFirstVisiblePosition();
        int section = first;
        while (section >= 0 && !isPinned(section)) section--;
        // No overlay is drawn when the header is the first row and its top is fully visible, since
        // the real row already shows.
        if (section < 0 || (section == first && getChildAt(0).getTop() >= getPaddingTop())) return;
        if (section != mPinnedPosition) {
            // A null convertView yields a fresh view that no list row shares. It is laid out at
            // the list's content width and its own natural height.
            mPinnedView = mPinnedAdapter.getView(section - getHeaderViewsCount(), null, this);
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            mPinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mPinnedView.layout(0, 0, width, mPinnedView.getMeasuredHeight());
            mPinnedPosition = section;
        }
        int offset = 0;
        // Child i shows position first + i. The next visible pinned row pushes the overlay up; for
        // example, a 40 px pinned view with the next header 25 px below the top padding gives an
        // offset of -15.
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isPinned(first + i)) {
                offset = Math.min(0, child.getTop() - getPaddingTop() - mPinnedView.getHeight());
                break;
            }
        }
        int save = canvas.save();
        // The overlay is drawn inside the padding and shifted by the push-up offset. The save and
        // restore keep this translation off any later drawing.
        canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
        mPinnedView.draw(canvas);
        canvas.restoreToCount(save);
    }
}
