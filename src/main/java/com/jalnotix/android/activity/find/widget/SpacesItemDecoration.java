/*
 * Gives every RecyclerView item the same fixed left, right, bottom and top offsets, except that in
 * a "foundIt" list the item at position 0 gets a left offset of 24 instead.
 */
package com.jalnotix.android.activity.find.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int left;
    private int right;
    private int botton;
    private int top;
    private String type;

    public SpacesItemDecoration(int left, int right, int bottom, int top,String type) {
        this.left = left;
        this.right = right;
        this.botton = bottom;
        this.top = top;
        this.type = type;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {

        outRect.left = left;
        outRect.right = right;
        outRect.bottom = botton;
        outRect.top = top;
        // Only this case overrides the configured left value, and only for the first position;
        // outRect offsets are in pixels, so the 24 is not scaled by density.
        if("foundIt".equals(type) && parent.getChildPosition(view) == 0){
            outRect.left = 24;

        }

    }
}
