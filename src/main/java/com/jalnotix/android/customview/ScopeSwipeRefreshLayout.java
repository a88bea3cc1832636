/*
 * Keeps the pull-to-refresh gesture from taking drags that are mainly horizontal. On down it
 * records the touch point. Once a move has gone past the touch slop more sideways than vertically,
 * it stops intercepting for the rest of that gesture. Otherwise it defers to SwipeRefreshLayout.
 */
package com.jalnotix.android.customview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * SwipeRefreshLayout that leaves mostly sideways drags to its children (pagers, horizontal lists).
 */
public class ScopeSwipeRefreshLayout extends SwipeRefreshLayout {
    private final int mTouchSlop;
    private float mDownX, mDownY;
    /**
     * Sticky for the rest of the gesture, so later moves are declined even if they turn vertical;
     * cleared on the next down.
     */
    private boolean mDeclined;

    public ScopeSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public ScopeSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDeclined = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                // Example with slop 16: dx 30 and dy 10 declines the gesture; dx 30 and dy 40
                // leaves it to SwipeRefreshLayout.
                if (mDeclined || (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY))) {
                    mDeclined = true;
                    return false;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
