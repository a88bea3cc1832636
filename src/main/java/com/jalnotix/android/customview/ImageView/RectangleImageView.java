package com.jalnotix.android.customview.ImageView;

import android.content.Context;
import android.util.AttributeSet;

import com.jalnotix.android.customview.StaggeredGridView.DynamicHeightImageView;

/**
 * ImageView kept 2:1 rectangle (height = half the width), the shape of scope covers.
 */
public class RectangleImageView extends DynamicHeightImageView {

    public RectangleImageView(Context context) {
        this(context, null);
    }

    public RectangleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeightRatio = 0.5;
    }
}
