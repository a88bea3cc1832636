/*
 * Sets the inherited height ratio to 1 in the constructor, so the image is square from its first
 * measure; for example, a width of 200 gives a height of 200.
 */
package com.jalnotix.android.customview.ImageView;

import android.content.Context;
import android.util.AttributeSet;

import com.jalnotix.android.customview.StaggeredGridView.DynamicHeightImageView;

/**
 * ImageView kept square (height = width).
 */
public class SquareImageView extends DynamicHeightImageView {

    public SquareImageView(Context context) {
        this(context, null);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeightRatio = 1;
    }
}
