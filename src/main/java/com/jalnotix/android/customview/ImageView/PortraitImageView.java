/*
 * Fixes the inherited height ratio in the constructor, so the view is 4:3 portrait from its first
 * measure; for example, a width of 300 gives a height of 400.
 */
package com.jalnotix.android.customview.ImageView;

import android.content.Context;
import android.util.AttributeSet;

import com.jalnotix.android.customview.StaggeredGridView.DynamicHeightImageView;

/**
 * ImageView kept portrait 3:4 (height = 4/3 of the width).
 */
public class PortraitImageView extends DynamicHeightImageView {

    public PortraitImageView(Context context) {
        this(context, null);
    }

    public PortraitImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeightRatio = 4.0 / 3;
    }
}
