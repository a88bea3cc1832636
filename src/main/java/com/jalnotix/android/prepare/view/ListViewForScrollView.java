package com.jalnotix.android.prepare.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jalnotix.android.customview.ExpandableListView;

/**
 * ListView showing all its rows at full height inside a scroll view.
 */
public class ListViewForScrollView extends ExpandableListView {

    public ListViewForScrollView(Context context) {
        super(context);
    }

    public ListViewForScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
