/*
 * A ViewPager that can have paging switched off, declines to intercept gestures that drift
 * sideways past the touch slop, and reports single taps to a listener with the current page. In
 * banner mode the adapter's first and last pages act as wrap-around copies. setAdapter starts on
 * page 1, the banner listener jumps off a copy once scrolling settles, and getPosition maps the
 * shown page to a real index. Taps come from a GestureDetector fed by a touch listener that init
 * installs in both constructors.
 */
package com.jalnotix.android.customview.ViewPager;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class ScopeViewPager extends ViewPager {
    /**
     * Set to true in init. When false, both touch handlers return false, so the pager neither
     * scrolls nor intercepts.
     */
    private boolean enabled;
    private float mPrevX;
    private int mTouchSlop;
    private boolean mDeclined;
    private boolean isBanner = false;
    private PagerAdapter mAdapter;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener mOnItemClickListener;

    public ScopeViewPager(Context context) {
        super(context);
        init(context);
    }

    public ScopeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * In banner mode the listener and getPosition() treat index 0 and getCount()-1 as wrap-around
     * copies.
     */
    public void setAdapter(PagerAdapter adapter, boolean isBanner) {
        // The adapter goes to super unwrapped, so in banner mode its own page list must hold the
        // two copies, and page 1 is the first real page.
        this.isBanner = isBanner;
        mAdapter = adapter;
        super.setAdapter(mAdapter);
        if (isBanner) {
            addOnPageChangeListener(bannerListener);
            setCurrentItem(1);
        }
    }

    // In banner mode, maps the current page to its real index, skipping the wrap-around pages
    public int getPosition() {
        // Outside banner mode the current item is returned unchanged. On an inner page the leading
        // copy is subtracted, so item 2 gives 1.
        return isBanner ? super.getCurrentItem() == 0 ? mAdapter.getCount() - 2 : super.getCurrentItem() == mAdapter.getCount() - 1 ? 1 : super.getCurrentItem() - 1 : super.getCurrentItem();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Because of the short-circuit, super never processes the event while paging is disabled.
        return enabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (enabled) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPrevX = ev.getX();
                    mDeclined = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    final float eventX = ev.getX();
                    // Distance is measured from the down point. Once declined, the remaining moves
                    // of the gesture return false without asking super.
                    float xDiff = Math.abs(eventX - mPrevX);

                    if (mDeclined || (xDiff > mTouchSlop)) {
                        mDeclined = true;
                        return false;
                    }
            }
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private void init(Context context) {
        this.enabled = true;

        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();

        // The detector is fed by a touch listener that returns false, so the pager still handles
        // every event after the detector has seen it. Setting another OnTouchListener later
        // replaces this one and ends tap reporting.
        final GestureDetector tapGestureDetector = new GestureDetector(getContext(), new TapGestureListener());

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapGestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(getPosition());
            }
            return true;
        }
    }

    // Jumps from the wrap-around pages back to the matching real page once scrolling stops
    private ScopeViewPager.OnPageChangeListener bannerListener = new ScopeViewPager.OnPageChangeListener() {
        // The page last passed to onPageSelected, checked when scrolling goes idle.
        private int position;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            this.position = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // With 5 pages, real ones 1 to 3, settling on 4 jumps to 1 and settling on 0 jumps
                // to 3, both without animation.
                if (position == (mAdapter.getCount() - 1)) {
                    setCurrentItem(1, false);
                } else if (position == 0) {
                    setCurrentItem(mAdapter.getCount() - 2, false);
                }
            }
        }
    };

    /**
     * Wraps another adapter with one extra page at each end. Position 0 shows the wrapped
     * adapter's last item, position count+1 its first, and any other position p shows item p-1.
     * For example, 3 items give 5 pages showing items 2,0,1,2,0.
     */
    private class InnerPagerAdapter extends PagerAdapter {
        private PagerAdapter mAdapter;

        public InnerPagerAdapter(PagerAdapter adapter) {
            mAdapter = adapter;
            // Changes in the wrapped adapter are forwarded, so this adapter's page count follows
            // it.
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return mAdapter.getCount() + 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            int index;
            if (position == 0) {
                index = mAdapter.getCount() - 1;
            } else if (position == (mAdapter.getCount() + 1)) {
                index = 0;
            } else {
                index = position - 1;
            }
            return mAdapter.instantiateItem(container, index);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The two edge pages are not passed on to the wrapped adapter's destroyItem.
            if (position != 0 && position != (mAdapter.getCount() + 1)) {
                mAdapter.destroyItem(container, position - 1, object);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mAdapter.isViewFromObject(view, object);
        }
    }
}
