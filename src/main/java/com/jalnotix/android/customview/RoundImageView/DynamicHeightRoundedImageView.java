package com.jalnotix.android.customview.RoundImageView;

import android.content.Context;
import android.util.AttributeSet;

/**
 * RoundedImageView whose height is the width times a ratio set per item (staggered grids).
 */
public class DynamicHeightRoundedImageView extends RoundedImageView {

    public DynamicHeightRoundedImageView(Context context) {
        this(context, null);
    }

    public DynamicHeightRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayable(boolean playable) {
        mPlayable = playable;
        invalidate();
    }
}
