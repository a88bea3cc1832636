package com.jalnotix.android.customview.cardview;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import com.jalnotix.android.customview.Layout.AspectRatioRelativeLayout;

/**
 * CardView kept at the 2:1 (width:height) shape of scope covers, the height taken from the width or
 * the width from the height.
 */
public class AspectRatioCardView extends CardView {
    private Boolean mBasedOnWidth;

    public AspectRatioCardView(Context context) {
        super(context);
    }

    public AspectRatioCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBasedOnWidth() {
        mBasedOnWidth = true;
        requestLayout();
    }

    public void setBasedOnHeight() {
        mBasedOnWidth = false;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] specs = AspectRatioRelativeLayout.measureSpecs(mBasedOnWidth, widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(specs[0], specs[1]);
    }
}
