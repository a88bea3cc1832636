/*
 * A ViewPager that can freeze paging: while the forbid flag is set, touch handling and
 * interception both return false before reaching the pager, so swipes neither turn pages nor are
 * taken from children.
 */
package com.jalnotix.android.prepare.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging can be disabled.
 */
public class ForbidViewPager extends ViewPager {

    private boolean isForbid = false;

    public ForbidViewPager(Context context) {
        super(context);
    }

    public ForbidViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void setForbid(boolean forbid) {
        isForbid = forbid;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !isForbid && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting while forbidden leaves the whole gesture to child views.
        return !isForbid && super.onInterceptTouchEvent(ev);
    }
}
