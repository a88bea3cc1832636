/*
 * Sets the inherited height ratio to 1 in the constructor, so this rounded, press-tinted view is
 * square from its first measure.
 */
package com.jalnotix.android.customview.ImageView;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A square SelectableRoundedScopeImageView (height = width).
 */
public class SelectableRoundedSquareScopeImageView extends SelectableRoundedScopeImageView {

    public SelectableRoundedSquareScopeImageView(Context context) {
        this(context, null);
    }

    public SelectableRoundedSquareScopeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeightRatio = 1;
    }
}
