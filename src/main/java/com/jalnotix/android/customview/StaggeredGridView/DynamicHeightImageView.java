/*
 * Sizes an image view from its width: with a positive height ratio the height is the width times
 * the ratio, and otherwise it measures as a plain ImageView. setHeightRatio requests a new layout
 * only when the ratio actually changes.
 */
package com.jalnotix.android.customview.StaggeredGridView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height is the width times a ratio (0 = measured as a plain ImageView).
 */
public class DynamicHeightImageView extends ImageView {
    protected double mHeightRatio;

    public DynamicHeightImageView(Context context) {
        this(context, null);
    }

    public DynamicHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeightRatio(double ratio) {
        // Skipping an unchanged ratio avoids a layout pass each time a row is rebound.
        if (ratio != mHeightRatio) {
            mHeightRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mHeightRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height is truncated: width 300 with ratio 1.25 gives 375, and with ratio 0.333
            // gives 99. The width is the spec's size, whatever the spec mode.
            setMeasuredDimension(width, (int) (width * mHeightRatio));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
