package com.jalnotix.android.customview.Layout;

import android.content.Context;
import android.widget.RelativeLayout;
import android.util.AttributeSet;

/**
 * RelativeLayout kept at the 2:1 (width:height) shape of scope covers, the height taken from the width or
 * the width from the height.
 */
public class AspectRatioRelativeLayout extends RelativeLayout {
    private static final float HEIGHT_RATIO = 0.5f;
    private Boolean mBasedOnWidth;

    public AspectRatioRelativeLayout(Context context) {
        super(context);
    }

    public AspectRatioRelativeLayout(Context context, AttributeSet attrs) {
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
        int[] specs = measureSpecs(mBasedOnWidth, widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(specs[0], specs[1]);
    }

    /** The width and height specs at the 2:1 shape (the given ones while no side is chosen); AspectRatioCardView shares it. */
    public static int[] measureSpecs(Boolean basedOnWidth, int widthMeasureSpec, int heightMeasureSpec) {
        if (basedOnWidth == null) {
            return new int[]{widthMeasureSpec, heightMeasureSpec};
        } else if (basedOnWidth) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            return new int[]{widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (width * HEIGHT_RATIO), MeasureSpec.EXACTLY)};
        } else {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            return new int[]{MeasureSpec.makeMeasureSpec((int) (height / HEIGHT_RATIO), MeasureSpec.EXACTLY), heightMeasureSpec};
        }
    }
}
