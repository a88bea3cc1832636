/*
 * Builds a rounded pill that holds a label and then a delete mark in one horizontal row. The
 * constructor sets up the whole look, and setTagText changes only the label. Reacting to the
 * delete mark is left to whoever takes it from getDelete.
 */
package com.jalnotix.android.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A hashtag chip: the tag text and a delete mark the caller wires up through getDelete().
 */
public class TagView extends LinearLayout {
    private final TextView mText;
    private final TextView mDelete;

    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        // pad is 6dp in pixels. At density 2 it is 12 px, so the pill gets 24 px of padding on the
        // left, 6 px at top and bottom, 12 px on the right, and a 24 px corner radius.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        setPadding(pad * 2, pad / 2, pad, pad / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFE8EEF5);
        background.setCornerRadius(pad * 2);
        setBackground(background);
        mText = new TextView(context);
        mText.setTextColor(Color.DKGRAY);
        addView(mText);
        mDelete = new TextView(context);
        mDelete.setText("\u00D7");
        mDelete.setTextColor(Color.GRAY);
        mDelete.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mDelete.setPadding(pad, 0, 0, 0);
        addView(mDelete);
    }

    public void setTagText(String text) {
        mText.setText(text);
    }

    public View getDelete() {
        return mDelete;
    }
}
