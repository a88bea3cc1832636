package com.jalnotix.utils.EndlessAdapterView;

import android.widget.AbsListView;

/**
 * Appends pages when the bottom nears and inserts pages above when the top is visible. Downward
 * page numbers count up; upward ones count down to 0.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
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
    // Sets the ready state...
    //   true if ready to receive events
    //   false while waiting for something external to set it back to true
    private boolean isReady = true;
    private boolean autoLoad = true;
    // Sets the starting page index
    private int startingPageIndex = 0;
    private Direction direction = Direction.DOWN;
    public EndlessScrollListener() {
        // An upward page of -1 turns off top inserts, because they need currentUpwardPage >= 0.
        this.currentUpwardPage = -1;
    }
    public EndlessScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
        this.currentUpwardPage = -1;
    }
    public EndlessScrollListener(int visibleThreshold, int startPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startPage;
        this.currentDownwardPage = startPage;
        // Both directions start at the same page, so the first append and the first insert both
        // pass startPage.
        this.currentUpwardPage = startPage;
    }
    public EndlessScrollListener(int visibleThreshold, int startDownwardPage, int startUpwardPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startDownwardPage;
        this.currentDownwardPage = startDownwardPage;
        this.currentUpwardPage = startUpwardPage;
    }
    /**
     * Allow the user to turn off auto loading of the list...
     * @param autoLoad - set to false if you don't want the autoloading of the adapter
     */
    public EndlessScrollListener(boolean autoLoad) {
        this.currentUpwardPage = -1;
        this.autoLoad = autoLoad;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // If the total item count is zero and the previous isn't, assume the
        // list is invalidated and should be reset back to initial state
        if (!loading && this.currentDownwardPage == this.startingPageIndex) {
            this.previousTotalItemCount = totalItemCount;
        }
        if (totalItemCount < this.previousTotalItemCount) {
            this.currentDownwardPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) { this.loading = true; }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {


            loading = false;
            previousTotalItemCount = totalItemCount;
            // This is where we will set the ready state to false...
            // We will wait until something external sets the ready state to true again
            if(!isAutoLoad()) setReady(false);
        }
        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        // threshold should reflect how many total columns there are too
        // this only needs to be run when we are ready to load more
        if(isReady()) {
            // For example, with 50 items, 10 visible and a threshold of 5, this fires once
            // firstVisibleItem reaches 35. The append check comes first, so an insert is only
            // tried when the bottom is not near.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + this.visibleThreshold)) {
                onLoadMoreAppend(currentDownwardPage++, totalItemCount);
                direction = Direction.DOWN;
                previousTotalItemCount = totalItemCount;
                loading = true;
            } else if (!loading && this.currentUpwardPage >= 0 && (firstVisibleItem == 0)) {
                // The page is passed before the decrement. Starting from 2, inserts pass 2, 1 and
                // 0; at -1 upward loading stops.
                onLoadMoreInsert(currentUpwardPage--, totalItemCount);
                direction = Direction.UP;
                previousTotalItemCount = totalItemCount;
                loading = true;
            }
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Don't take any action on changed
    }
    private enum Direction{
        UP,
        DOWN
    }
    /**
     * Reset the page numbers
     */
    public void reset() {
        // Keeps visibleThreshold, isReady and autoLoad as they are, and turns off top inserts by
        // setting -1.
        this.currentDownwardPage = 0;
        this.currentUpwardPage = -1;
        this.previousTotalItemCount = 0;
        this.loading = false;
        this.startingPageIndex = 0;
        direction = Direction.DOWN;
    }
    /**
     * Puts every field back to its no-argument default, including a threshold of 5, ready and
     * autoLoad.
     */
    public void normalReset() {
        this.visibleThreshold = 5;
        this.currentDownwardPage = 0;
        this.currentUpwardPage = -1;
        this.previousTotalItemCount = 0;
        this.loading = false;
        this.isReady = true;
        this.autoLoad = true;
        this.startingPageIndex = 0;
        direction = Direction.DOWN;
    }
    public void refreshReset() {
        normalReset();
        // Both the counter and the starting index become 1. The baseline check in onScroll then
        // treats page 1 as the start.
        this.currentDownwardPage = 1;
        this.startingPageIndex = 1; // reset to page 1 of the listview
    }
    /*
    Getters and setters
    */
    public boolean isReady() {
        return isReady;
    }
    public void setReady(boolean isReady) {
        this.isReady = isReady;
    }
    public boolean isAutoLoad() {
        return autoLoad;
    }
    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }
    public boolean isLoading() {
        return loading;
    }
    /**
     * Lets the caller clear a pending load. onScroll clears it only when the item count grows.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }
    /*
    Methods to override
     */
    public abstract void onLoadMoreAppend(int page, int totalItemsCount);
    public abstract void onLoadMoreInsert(int page, int totalItemsCount);


}
