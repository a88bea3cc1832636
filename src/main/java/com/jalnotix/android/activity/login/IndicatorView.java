/*
 * Draws a horizontal row of small dot images, one per page, with exactly one dot in the selected
 * state. setCount rebuilds the dots and selects the first; updateIndicator then moves the
 * selection.
 */
package com.jalnotix.android.activity.login;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalnotix.android.R;

public class IndicatorView extends LinearLayout {
    private DisplayMetrics dm = getResources().getDisplayMetrics();
    /**
     * Every dot shares this one params object: 5dp square, so at density 2.0 each dot is
     * (int)(5*2.0) = 10px wide and high.
     */
    private LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(

            (int) (5 * dm.density), (int) (5 * dm.density));


    private int mCount;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_indicator);
    }

    public void setCount(int count) {
        mCount = count;
        generateView();
        // With a count of 0 this call does nothing, since 0 < 0 fails.
        updateIndicator(0);
    }

    private void generateView() {
        removeAllViews();
        for (int i = 0; i < mCount; i++) {
            ImageView mImageView = new ImageView(getContext());
            mImageView.setLayoutParams(mLayoutParams);

            mImageView.setImageResource(R.drawable.icon_pageindicator_selector);
            addView(mImageView);
        }
    }

    public void updateIndicator(int currentIndex) {
        // An index at or past mCount is ignored and the old selection stays; a negative index
        // matches no child, so it clears every dot.
        if (currentIndex < mCount) {
            for (int i = 0; i < mCount; i++) {
                getChildAt(i).setSelected((i == currentIndex));
            }
        }
    }
}
