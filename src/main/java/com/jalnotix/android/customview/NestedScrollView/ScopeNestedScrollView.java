/*
 * A vertical NestedScrollView that stops intercepting a gesture once the finger has moved sideways
 * past the system touch slop, so horizontally scrolling children keep that drag. The slop is read
 * once in init, and the down position is recorded in onInterceptTouchEvent.
 */
package com.jalnotix.android.customview.NestedScrollView;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ScopeNestedScrollView extends NestedScrollView {
    private float mPrevX;
    private int mTouchSlop;
    private boolean mDeclined;

    public ScopeNestedScrollView(Context context) {
        super(context);
        init(context);
    }

    public ScopeNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScopeNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPrevX = ev.getX();
                mDeclined = false;
                break;
            case MotionEvent.ACTION_MOVE:
                final float eventX = ev.getX();
                // Distance is measured from the down point, not the previous move. Once declined,
                // the flag stays set until the next ACTION_DOWN, so later moves skip super's
                // interception check.
                float xDiff = Math.abs(eventX - mPrevX);

                // Leave horizontal drags to the children
                if (mDeclined || (xDiff > mTouchSlop)) {
                    mDeclined = true;
                    return false;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
