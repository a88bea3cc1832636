/*
 * A ViewPager whose swiping can be switched off with setForbid(true). Both touch callbacks then
 * return false, so the pager neither intercepts nor consumes drags, while its children still
 * receive touches. Page changes made from code are unaffected.
 */
package com.jalnotix.android.prepare;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ForbidViewPager extends ViewPager {
	private boolean isForbid = false;

	public ForbidViewPager(Context context) {
		super(context);
	}

	public ForbidViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setForbid(boolean forbid) {
		isForbid = forbid;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isForbid) {
			return false;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isForbid) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

}
