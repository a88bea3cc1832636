/*
 * Converts per-corner radii from dp into the radii array inherited from RoundedImageView, and
 * tints the image while a clickable instance is pressed.
 */
package com.jalnotix.android.customview.ImageView;

import android.content.Context;
import android.util.AttributeSet;

import com.jalnotix.android.customview.RoundImageView.RoundedImageView;

/**
 * RoundedImageView with its own radius for each corner (in dp) that darkens while pressed.
 */
public class SelectableRoundedScopeImageView extends RoundedImageView {

    public SelectableRoundedScopeImageView(Context context) {
        this(context, null);
    }

    public SelectableRoundedScopeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCornerRadiiDP(int leftTop, int rightTop, int leftBottom, int rightBottom) {
        float density = getResources().getDisplayMetrics().density;
        // Radii are scaled by display density; for example, 8 dp at density 2 gives 16 px. The
        // array runs clockwise from the top left, so rightBottom is stored before leftBottom, the
        // reverse of the parameter order.
        mRadii[0] = leftTop * density;
        mRadii[1] = rightTop * density;
        mRadii[2] = rightBottom * density;
        mRadii[3] = leftBottom * density;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Non-clickable views keep whatever colour filter they were given. Clickable ones switch
        // between the pressed filter colour and 0 on every state change.
        if (isClickable()) {
            setColorFilter(isPressed() ? 0x40000000 : 0);
        }
    }
}
