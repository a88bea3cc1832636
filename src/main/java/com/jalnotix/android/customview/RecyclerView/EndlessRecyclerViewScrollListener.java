package com.jalnotix.android.customview.RecyclerView;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    public static String TAG = EndlessRecyclerViewScrollListener.class.getSimpleName();

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    private int currentDownwardPage = 0;
    private int currentUpwardPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = false;
    private boolean isReady = true;
    private boolean autoLoad = true;
    private int startingPageIndex = 0;
    private Direction direction = Direction.DOWN;
    private boolean hasReachedFirstPage = false;
    private boolean hasReachedLastPage = false;

    private enum Direction {UP, DOWN}

    /**
     * An upward page of -1 fails the currentUpwardPage >= 0 check, so these constructors never
     * load earlier pages.
     */
    public EndlessRecyclerViewScrollListener() {
        this.currentUpwardPage = -1;
    }

    public EndlessRecyclerViewScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
        this.currentUpwardPage = -1;
    }

    /**
     * Downward loading starts at startPage, and upward loading requests the page before it first
     * and then counts down to 0.
     */
    public EndlessRecyclerViewScrollListener(int visibleThreshold, int startPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startPage;
        this.currentDownwardPage = startPage;
        this.currentUpwardPage = startPage - 1;
    }

    public EndlessRecyclerViewScrollListener(int visibleThreshold, int startDownwardPage, int startUpwardPage) {
        this.visibleThreshold = visibleThreshold;
        this.startingPageIndex = startDownwardPage;
        this.currentDownwardPage = startDownwardPage;
        this.currentUpwardPage = startUpwardPage;
    }

    public EndlessRecyclerViewScrollListener(boolean autoLoad) {
        this.currentUpwardPage = -1;
        this.autoLoad = autoLoad;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        int firstVisibleItem = 0;

        RecyclerView.LayoutManager mLayoutManager = view.getLayoutManager();
        // Counts the laid-out children, which can include partially visible rows.
        int visibleItemCount = view.getChildCount();
        int totalItemCount = mLayoutManager == null ? 0 : mLayoutManager.getItemCount();

        if (mLayoutManager != null && mLayoutManager instanceof LinearLayoutManager) {
            firstVisibleItem = ((LinearLayoutManager) mLayoutManager).findFirstVisibleItemPosition();
        } else if (mLayoutManager != null && mLayoutManager instanceof GridLayoutManager) {
            firstVisibleItem = ((GridLayoutManager) mLayoutManager).findFirstVisibleItemPosition();
        } else if (mLayoutManager != null && mLayoutManager instanceof StaggeredGridLayoutManager) {
            // Spans with no visible item report -1. If all do, firstVisibleItem stays 0, which
            // counts as being at the top.
            int[] firstVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findFirstVisibleItemPositions(null);
            // take the first valid position among the spans
            for (int i = 0; i < firstVisibleItemPositions.length; i++) {
                if (firstVisibleItemPositions[i] != -1) {
                    firstVisibleItem = firstVisibleItemPositions[i];
                    break;
                }
            }
        }

        // Keep the count in sync while still on the starting page and not loading
        if (!loading && this.currentDownwardPage == startingPageIndex) {
            this.previousTotalItemCount = totalItemCount;
        }

        // Overcome when refreshing when mRecyclerView has less data than one screen and with loading finished, currentDownwardPage is still startingPageIndex
        if (totalItemCount < this.previousTotalItemCount) {
            this.currentDownwardPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;

            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        // New items arrived, so loading is done; in manual mode wait until made ready again
        if (this.loading && totalItemCount > this.previousTotalItemCount) {
            this.loading = false;
            this.previousTotalItemCount = totalItemCount;

            // In manual mode each arrival blocks further loads until setReady(true) is called.
            if (!isAutoLoad()) {
                setReady(false);
            }
        }

        if (isReady()) {
            // Next Page Loading
            if (!this.loading && !hasReachedLastPage && (totalItemCount - visibleItemCount) <= (this.visibleThreshold + firstVisibleItem)) {
                onLoadMoreAppend(this.currentDownwardPage++, totalItemCount);
                this.direction = Direction.DOWN;
                this.loading = true;
            }
            // Prev Page Loading
            else if (!this.loading && !hasReachedFirstPage && this.currentUpwardPage >= 0 && firstVisibleItem == 0) {
                onLoadMoreInsert(this.currentUpwardPage--, totalItemCount);

                this.direction = Direction.UP;
                this.loading = true;
            }
        }
    }

    // Called when the next page should be appended
    public abstract void onLoadMoreAppend(int page, int totalItemsCount);

    // Called when the previous page should be inserted at the start
    public abstract void onLoadMoreInsert(int page, int totalItemsCount);

    // Call this when the mRecyclerView's data has been reset (say, from a search query)
    public void reset() {
        // This keeps isReady and autoLoad as they were. The new data set has reached neither its
        // first nor its last page.
        this.currentDownwardPage = 0;
        this.currentUpwardPage = -1;
        this.previousTotalItemCount = 0;
        this.loading = false;
        this.startingPageIndex = 0;
        this.direction = Direction.DOWN;
        this.hasReachedFirstPage = false;
        this.hasReachedLastPage = false;
    }

    // Like reset(), but also restores the ready and auto-load state
    public void normalReset() {
        this.visibleThreshold = 5;
        this.currentDownwardPage = 0;
        this.currentUpwardPage = -1;
        this.previousTotalItemCount = 0;
        this.loading = false;
        this.isReady = true;
        this.autoLoad = true;
        this.startingPageIndex = 0;
        this.direction = Direction.DOWN;
        this.hasReachedFirstPage = false;
        this.hasReachedLastPage = false;
    }

    // Call this when the mRecyclerView's data has been refreshed (say, from the top)
    public void refreshReset() {
        // Page 0 is taken as already loaded by the refresh, so the next append requests page 1.
        this.normalReset();

        this.currentDownwardPage = 1;
        this.startingPageIndex = 1;
    }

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

    public boolean hasReachedLastPage() {
        return this.hasReachedLastPage;
    }

    public void setReachedLastPage(boolean isLastPage) {
        this.hasReachedLastPage = isLastPage;
        // Clearing loading here unblocks the listener without waiting for the item count to grow.
        this.setLoading(false);
    }

    public boolean hasReachedFirstPage() {
        return this.hasReachedFirstPage;
    }

    public void setReachedFirstPage(boolean isFirstPage) {
        this.hasReachedFirstPage = isFirstPage;
        this.setLoading(false);
    }
}
