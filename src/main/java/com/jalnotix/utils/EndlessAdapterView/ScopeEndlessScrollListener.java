package com.jalnotix.utils.EndlessAdapterView;

import android.widget.AbsListView;

/**
 * Variant of EndlessScrollListener that stops requesting pages once the first or last page
 * has been reached, as reported through setReachedFirstPage / setReachedLastPage.
 */
public abstract class ScopeEndlessScrollListener implements AbsListView.OnScrollListener {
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

    // Set once there are no more pages to load in that direction
    private boolean hasReachedFirstPage = false;
    /**
     * These flags change only through their setters. reset() leaves them as they are, so a
     * finished end stays blocked until it is cleared.
     */
    private boolean hasReachedLastPage = false;

    public ScopeEndlessScrollListener() {
        // An upward page of -1 turns off top inserts until a constructor gives a non-negative
        // start.
        this.currentUpwardPage = -1;
    }

    public ScopeEndlessScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
        this.currentUpwardPage = -1;
    }

    public ScopeEndlessScrollListener(int visibleThreshold, int startPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startPage;
        this.currentDownwardPage = startPage;
        // Both directions start at the same page, so the first append and the first insert both
        // pass startPage.
        this.currentUpwardPage = startPage;
    }

    public ScopeEndlessScrollListener(int visibleThreshold, int startDownwardPage, int startUpwardPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startDownwardPage;
        this.currentDownwardPage = startDownwardPage;
        this.currentUpwardPage = startUpwardPage;
    }

    /**
     * Allow the user to turn off auto loading of the list...
     * @param autoLoad - set to false if you don't want the autoloading of the adapter
     */
    public ScopeEndlessScrollListener(boolean autoLoad) {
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
            // An empty list sets loading, so nothing is requested until items arrive.
            if (totalItemCount == 0) { this.loading = true; }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {

            // Loading is cleared only when the count grows. A request that adds no items must be
            // released with setLoading or one of the reached-page setters.
            loading = false;
            previousTotalItemCount = totalItemCount;
            // This is where we will set the ready state to false...
            // We will wait until something external sets the ready state to true again
            if(!isAutoLoad()) setReady(false);
        }
        // If it isn’t currently loading, and we haven't reach the end of the list, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        // threshold should reflect how many total columns there are too
        // this only needs to be run when we are ready to load more
        if(isReady()) {
            // Downward scroll
            if (!loading && !hasReachedLastPage && (totalItemCount - visibleItemCount) <= (firstVisibleItem + this.visibleThreshold)) {
                // Nothing is appended once the last page is flagged. For example, with 50 items,
                // 10 visible and a threshold of 5, this fires at firstVisibleItem 35.
                onLoadMoreAppend(currentDownwardPage++, totalItemCount);
                direction = Direction.DOWN;
                previousTotalItemCount = totalItemCount;
                loading = true;
            }
            // Upward scroll
            else if (!loading && !hasReachedFirstPage && this.currentUpwardPage >= 0 && (firstVisibleItem == 0)) {
                // The page is passed before the decrement. Upward loading stops either when the
                // counter passes 0 or when the first page is flagged.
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

        // Restores the threshold to 5 but keeps isReady, autoLoad and both reached-page flags.
        this.visibleThreshold = 5;
        this.currentDownwardPage = 0;
        this.currentUpwardPage = -1;
        this.previousTotalItemCount = 0;
        this.loading = false;
        this.startingPageIndex = 0;
        direction = Direction.DOWN;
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
    public void setLoading(boolean loading) {
        this.loading = loading;
    }
    public boolean hasReachedLastPage(){ return hasReachedLastPage; }
    public void setReachedLastPage(boolean isLastPage){
        this.hasReachedLastPage = isLastPage;
        // Also clears loading, so the response that reports the end does not leave the other
        // direction blocked.
        setLoading(false);
    }
    public boolean hasReachedFirstPage(){ return hasReachedFirstPage; }
    public void setReachedFirstPage(boolean isFirstPage){
        this.hasReachedFirstPage = isFirstPage;
        // Also clears loading, so appending can go on after the top is reported as reached.
        setLoading(false);
    }

    /*
    Methods to override
     */
    public abstract void onLoadMoreAppend(int page, int totalItemsCount);
    public abstract void onLoadMoreInsert(int page, int totalItemsCount);
}
