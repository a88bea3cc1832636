/*
 * Lets each item set the height ratio inherited from the superclass, so rows of one list can show
 * images of different shapes.
 */
package com.jalnotix.android.customview.ImageView;

import android.content.Context;
import android.util.AttributeSet;

/**
 * SelectableRoundedScopeImageView whose height is the width times a ratio set per item.
 */
public class DynamicHeightSelectableRoundedScopeImageView extends SelectableRoundedScopeImageView {

    public DynamicHeightSelectableRoundedScopeImageView(Context context) {
        this(context, null);
    }

    public DynamicHeightSelectableRoundedScopeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeightRatio(double ratio) {
        // Layout is requested only when the ratio changes, so rebinding a row with the same ratio
        // costs no extra layout pass.
        if (ratio != mHeightRatio) {
            mHeightRatio = ratio;
            requestLayout();
        }
    }
}
