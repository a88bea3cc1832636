/*
 * Keeps a RoundedImageView round by setting its corner radius to half its shorter side whenever
 * the view's size changes.
 */
package com.jalnotix.android.activity.find.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jalnotix.android.customview.RoundImageView.RoundedImageView;

/**
 * Circular image view (avatars): the corner radius follows half the shorter side.
 */
public class RoundImageView extends RoundedImageView {

    public RoundImageView(Context context) {
        this(context, null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 120×80 view gets radius 40, so its short ends become full semicircles; a
        // square view becomes a circle.
        setCornerRadius(Math.min(w, h) / 2f);
    }
}
