package com.jalnotix.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds what the user sees on a screen by its text. */
public final class ViewText {
    private ViewText() {
    }

    /** The first TextView under root whose text is the given one, or null. */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the nearest clickable view holding the text. */
    public static void click(View root, String text) {
        View v = find(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }
}
