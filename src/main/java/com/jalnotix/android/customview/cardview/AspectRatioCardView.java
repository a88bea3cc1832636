package com.jalnotix.android.customview.cardview;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

/**
 * CardView kept at the 2:1 (width:height) shape of scope covers, the height taken from the width or
 * the width from the height.
 */
public class AspectRatioCardView extends CardView {
    private static final float HEIGHT_RATIO = 0.5f;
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
        if (mBasedOnWidth == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (mBasedOnWidth) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (width * HEIGHT_RATIO), MeasureSpec.EXACTLY));
        } else {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            super.onMeasure(MeasureSpec.makeMeasureSpec((int) (height / HEIGHT_RATIO), MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }
}
