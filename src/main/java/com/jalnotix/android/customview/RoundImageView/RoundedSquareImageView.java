package com.jalnotix.android.customview.RoundImageView;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A square RoundedImageView (height = width), with a play sign for videos.
 */
public class RoundedSquareImageView extends RoundedImageView {

    public RoundedSquareImageView(Context context) {
        this(context, null);
    }

    public RoundedSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeightRatio = 1;
    }

    public void setPlayable(boolean playable) {
        mPlayable = playable;
        invalidate();
    }
}
