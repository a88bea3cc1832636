package com.jalnotix.android.customview.ImageView;

import android.content.Context;
import android.util.AttributeSet;

/**
 * PortraitImageView used as the scope cover frame laid over a cover photo being cropped.
 */
public class ScopePortraitImageView extends PortraitImageView {

    public ScopePortraitImageView(Context context) {
        this(context, null);
    }

    public ScopePortraitImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
