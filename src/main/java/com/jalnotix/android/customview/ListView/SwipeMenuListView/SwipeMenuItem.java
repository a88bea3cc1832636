/*
 * Holds the settings of one swipe-menu button. A row of SwipeMenuListView reads them through the
 * package-private getters and builds one TextView per item. Title size is applied in sp, colour as
 * a packed ARGB int, and width in pixels as the button's layout width.
 */
package com.jalnotix.android.customview.ListView.SwipeMenuListView;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a row's swipe menu: title, its size and colour, background and width.
 */
public class SwipeMenuItem {
    /**
     * Kept only to resolve string resources in setTitle.
     */
    private final Context mContext;
    private String mTitle;
    private int mTitleSize;
    private int mTitleColor;
    private Drawable mBackground;
    private int mWidth;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Takes a string resource id, not text; the string is resolved at once with the stored
     * context.
     */
    public void setTitle(int resId) {
        mTitle = mContext.getString(resId);
    }

    int getTitleSize() {
        return mTitleSize;
    }

    public void setTitleSize(int titleSize) {
        mTitleSize = titleSize;
    }

    int getTitleColor() {
        return mTitleColor;
    }

    public void setTitleColor(int titleColor) {
        mTitleColor = titleColor;
    }

    Drawable getBackground() {
        return mBackground;
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }
}
