package com.jalnotix.utils.EndlessAdapterView;

import android.widget.AbsListView;

/**
 * Asks for pages to insert above the list whenever its first item is visible and no load is
 * pending. Upward page numbers only ever count up from their starting value.
 */
public abstract class EndlessReverseScrollListener  implements AbsListView.OnScrollListener {
    private static final String TAG = "EndlessScrollListener";
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The current offset index of data you have loaded
    private int currentDownwardPage = 0;
    private int currentUpwardPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = false;
    // Sets the starting page index
    private int startingPageIndex = 0;
    private Direction direction = Direction.DOWN;
    private enum Direction{
        UP,
        DOWN
    }
    public EndlessReverseScrollListener() {}
    public EndlessReverseScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }
    public EndlessReverseScrollListener(int visibleThreshold, int startPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startPage;
        this.currentDownwardPage = startPage;
        this.currentUpwardPage = startPage;
    }
    public EndlessReverseScrollListener(int visibleThreshold, int startDownwardPage, int startUpwardPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startDownwardPage;
        this.currentDownwardPage = startDownwardPage;
        this.currentUpwardPage = startUpwardPage;
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // If the total item count is zero and the previous isn't, assume the
        // list is invalidated and should be reset back to initial state
        if (!loading && this.currentDownwardPage == this.startingPageIndex) {
            // While nothing is loading, the baseline follows the current count. Items added
            // outside a request are therefore not mistaken for a finished load.
            this.previousTotalItemCount = totalItemCount;
        }
        if (totalItemCount < this.previousTotalItemCount) {
            this.currentDownwardPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            // An empty list sets loading, so no insert is requested until items arrive and the
            // count rises above zero.
            if (totalItemCount == 0) { this.loading = true; }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            // A load counts as finished only when the count grows. If a request adds no items,
            // loading stays true and no further insert is requested.
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // If it isn’t currently loading and the top of the list is visible,
        // request the next page to insert at the top.




        if (!loading && (firstVisibleItem == 0)) {

            // The page is passed before the increment. Starting from 0, the calls pass 0, then 1,
            // then 2.
            onLoadMoreInsert(currentUpwardPage++, totalItemCount);
            direction = Direction.UP;
            loading = true;
        }
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Don't take any action on changed
    }
    public abstract void onLoadMoreAppend(int page, int totalItemsCount);
    public abstract void onLoadMoreInsert(int page, int totalItemsCount);



}
