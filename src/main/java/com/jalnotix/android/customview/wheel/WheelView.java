/*
 * Keeps a fractional scroll position in item units and takes the current item by rounding it.
 * Drags move the position directly. Flings and the final snap run on a Scroller whose y value is
 * item index times row height, and computeScroll feeds that value into moveTo each frame. moveTo
 * is the one place that clamps, updates mCurrentItem and notifies listeners, so every kind of move
 * reports changes the same way.
 */
package com.jalnotix.android.customview.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of the items of a WheelAdapter: dragged or flung up and down, it settles on the item in
 * its middle band, the current item; each change of it is reported to the changing listeners.
 */
public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint();
    private final int mItemHeight;
    private final GestureDetector mGestureDetector;
    private final Scroller mScroller;
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<>();
    private WheelAdapter mAdapter;
    private int mCurrentItem;
    // current item plus the part of an item scrolled past it
    private float mPosition;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(0xFF999999);
        // Each row is twice the text size. For example, 18sp at scaled density 2 gives 36 px text
        // and 72 px rows.
        mItemHeight = (int) (mTextPaint.getTextSize() * 2);
        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any fling or snap in progress, so the finger takes over from
                // the current position.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is positive when the finger moves up, so dragging up advances to later
                // items. A 36 px drag with 72 px rows moves half an item.
                moveTo(mPosition + distanceY / mItemHeight);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated so a fling runs in the same direction as a drag. The range
                // of 0 to (count-1) rows keeps the fling within the items, and invalidate starts
                // the computeScroll loop.
                mScroller.fling(0, (int) (mPosition * mItemHeight), 0, (int) -velocityY, 0, 0, 0, (getCount() - 1) * mItemHeight);
                invalidate();
                return true;
            }
        });
    }

    public void setAdapter(WheelAdapter adapter) {
        mAdapter = adapter;
        setCurrentItem(mCurrentItem);
        requestLayout();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        mScroller.forceFinished(true);
        moveTo(index);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    private int getCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    private void moveTo(float position) {
        // Clamps to the first and last item. With no adapter the bounds are 0 and -1, so the
        // position ends at 0.
        mPosition = Math.max(0, Math.min(getCount() - 1, position));
        // A position of 2.49 stays on item 2 and 2.5 becomes item 3. Listeners get the old and new
        // index only when the rounded item changes.
        int item = Math.round(mPosition);
        if (item != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = item;
            for (OnWheelChangedListener listener : mChangingListeners) {
                listener.onChanged(this, old, item);
            }
        }
        invalidate();
    }

    // settles on the nearest item
    private void justify() {
        // With 72 px rows and position 2.4, from is 172 and to is 144, so a 200 ms scroll of -28
        // px runs back to item 2.
        int from = (int) (mPosition * mItemHeight);
        int to = Math.round(mPosition) * mItemHeight;
        if (from != to) {
            mScroller.startScroll(0, from, 0, to - from, 200);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            moveTo(mScroller.getCurrY() / (float) mItemHeight);
            // Once the Scroller's last step is applied, justify snaps a fling that stopped between
            // items.
            if (mScroller.isFinished()) {
                justify();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // The detector runs first, so a fling started by this same up event keeps the Scroller
        // busy. That fling is snapped later from computeScroll, not here.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
            justify();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width fits the longest label, at least 2 characters, plus two more, counted in
        // widths of the digit 0. A 4-character label gets room for 6 digits.
        int length = mAdapter == null ? 2 : Math.max(2, mAdapter.getMaximumLength());
        int width = (int) (mTextPaint.measureText("0") * (length + 2));
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(mItemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - mItemHeight / 2f, getWidth(), centerY - mItemHeight / 2f, mLinePaint);
        canvas.drawLine(0, centerY + mItemHeight / 2f, getWidth(), centerY + mItemHeight / 2f, mLinePaint);
        float textOffset = -(mTextPaint.descent() + mTextPaint.ascent()) / 2;
        int middle = Math.round(mPosition);
        // Draws one extra item past the five visible ones on each side, for example items 5 to 11
        // around item 8, so rows sliding in at the edges are already drawn.
        for (int i = middle - VISIBLE_ITEMS / 2 - 1; i <= middle + VISIBLE_ITEMS / 2 + 1; i++) {
            if (i < 0 || i >= getCount()) continue;
            float distance = Math.abs(i - mPosition);
            mTextPaint.setColor(distance < 0.5f ? 0xFF222222 : 0xFF888888);
            // Alpha falls linearly over three items, with a floor of 20%. An item 1.5 away gets
            // 127.
            mTextPaint.setAlpha((int) (255 * Math.max(0.2f, 1 - distance / (VISIBLE_ITEMS / 2 + 1))));
            canvas.drawText(mAdapter.getItem(i), getWidth() / 2f, centerY + (i - mPosition) * mItemHeight + textOffset, mTextPaint);
        }
    }
}
