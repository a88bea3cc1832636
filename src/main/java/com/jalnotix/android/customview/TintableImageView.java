/*
 * Puts a tint over the drawable that follows the view's enabled and pressed state, and recomputes
 * it on every drawable state change.
 */
package com.jalnotix.android.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView tinted dark while pressed and grey while disabled.
 */
public class TintableImageView extends ImageView {

    public TintableImageView(Context context) {
        this(context, null);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Disabled is checked before pressed. Zero is a fully transparent color, so the image is
        // left as drawn.
        setColorFilter(!isEnabled() ? 0x80FFFFFF : isPressed() ? 0x40000000 : 0);
    }
}
