package com.jalnotix.android.prepare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;

/**
 * One line of text that rolls upwards to the next text: call next(), then setText().
 */
public class AutoVerticalScrollTextView extends TextSwitcher implements TextSwitcher.ViewFactory {
    private boolean mAnimated;

    public AutoVerticalScrollTextView(Context context) {
        this(context, null);
    }

    public AutoVerticalScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFactory(this);
    }

    @Override
    public View makeView() {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setSingleLine(true);
        return textView;
    }

    // the text set after this slides in from below while the old one leaves upwards
    public void next() {
        if (!mAnimated) {
            setInAnimation(slide(1f, 0f));
            setOutAnimation(slide(0f, -1f));
            mAnimated = true;
        }
    }

    private static Animation slide(float fromY, float toY) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(300);
        return animation;
    }
}
