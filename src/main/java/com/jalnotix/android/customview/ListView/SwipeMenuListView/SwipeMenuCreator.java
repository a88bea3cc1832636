package com.jalnotix.android.customview.ListView.SwipeMenuListView;

/**
 * Fills the swipe menu of the row at position.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu, int position);
}
