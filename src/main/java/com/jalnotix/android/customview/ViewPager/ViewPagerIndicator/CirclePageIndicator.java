package com.jalnotix.android.customview.ViewPager.ViewPagerIndicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one a page of the bound ViewPager, the current page's filled. For a banner pager
 * (ScopeViewPager in banner mode) the two wrap-around copies at the ends get no dot.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private boolean mIsBanner;
    private int mCurrentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dot radius is 3dp, for example 6 px at density 2. Dots are spaced three radii apart,
        // centre to centre.
        mRadius = 3 * getResources().getDisplayMetrics().density;
        mPagePaint.setColor(0x88FFFFFF);
        mFillPaint.setColor(0xFFFFFFFF);
    }

    private int getPageCount() {
        if (mViewPager == null || mViewPager.getAdapter() == null) return 0;
        int count = mViewPager.getAdapter().getCount();
        // A banner adapter of 7 pages shows 5 dots. With fewer than 2 pages this gives 0 rather
        // than a negative count.
        return mIsBanner ? Math.max(0, count - 2) : count;
    }

    // the dot of a pager page; banner copies at the ends stand for the last and the first page
    private int toDot(int page) {
        if (!mIsBanner) return page;
        int count = getPageCount();
        // With 5 dots (pager count 7), page 0 maps to dot 4, page 6 to dot 0 and page 3 to dot 2.
        return page == 0 ? count - 1 : page == count + 1 ? 0 : page - 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count <= 1) return;
        float step = mRadius * 3;
        // Centres the row. With a 6 px radius and 5 dots, step is 18 and the row spans 72 px, so
        // the first dot sits 36 px left of the middle.
        float x = (getWidth() - step * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * step, y, mRadius, i == mCurrentPage ? mFillPaint : mPagePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for three radii per dot plus padding, and for one diameter plus padding and one
        // spare pixel in height. resolveSize lets the parent's spec cap or override these.
        int width = (int) (getPageCount() * mRadius * 3 + getPaddingLeft() + getPaddingRight());
        int height = (int) (mRadius * 2 + getPaddingTop() + getPaddingBottom() + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    public void setViewPager(ViewPager view) {
        setViewPager(view, view.getCurrentItem());
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        setCurrentItem(initialPosition);
    }

    public void setViewPager(ViewPager view, int initialPosition, boolean isBanner) {
        mIsBanner = isBanner;
        setViewPager(view, initialPosition);
    }

    // shows the pager's current page again, after its adapter or position was changed
    public void resetPage() {
        if (mViewPager != null) {
            mCurrentPage = toDot(mViewPager.getCurrentItem());
            // Requests a layout because the page count, and with it the wanted width, may have
            // changed.
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void setCurrentItem(int item) {
        // Requires a bound pager, since mViewPager is dereferenced here.
        mViewPager.setCurrentItem(item);
        resetPage();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        resetPage();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Only a selection moves the dot; scrolling does not animate it.
        mCurrentPage = toDot(position);
        invalidate();
        if (mListener != null) mListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) mListener.onPageScrollStateChanged(state);
    }
}
