package com.jalnotix.android.customview.ListView.BlockingListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView whose child layout can be held back, so rows can be changed and the selection restored
 * without the list jumping in between.
 */
public class BlockingListView extends ListView {
    private boolean mBlockLayoutChildren;

    public BlockingListView(Context context) {
        super(context);
    }

    public BlockingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlockLayoutChildren(boolean block) {
        mBlockLayoutChildren = block;
    }

    @Override
    protected void layoutChildren() {
        if (!mBlockLayoutChildren) {
            super.layoutChildren();
        }
    }
}
