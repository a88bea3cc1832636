/*
 * Shows one list that switches between a paged feed and paged notifications, chosen by two tab
 * views. A tab tap swaps the list's adapter and its endless scroll listener. Scrolling or
 * pull-to-refresh calls customLoadMoreDataFromApi, which picks an AsyncTask by the current tab and
 * fetches a page through panto. The task's onPostExecute clears the list on page 0, appends the
 * results, then calls onRefreshComplete to unlock the listener and stop the spinner. While
 * resumed, a local "GCMNotification" broadcast sets ControlPanel's pending-notification flag, and
 * onResume opens the notifications tab when that flag is already set.
 */
package com.jalnotix.android.activity.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AbstractAsyncActivity;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.activity.scope.ScopeForumActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.VerticalListView;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Feed;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.NotificationItem;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.request.RequestResponse;
import com.jalnotix.utils.EndlessAdapterView.EndlessScrollListener;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedNotificationActivity extends AbstractAsyncActivity {

    /**
     * Static, so it is shared by every instance; it starts true, is set false in onResume and set
     * back to true in onStop.
     */
    public static Boolean inBackground = true;
    public PantoOperations panto;
    public NotificationListViewAdapter notificationAdapter;
    public FeedListViewAdapter feedsAdapter;
    /**
     * Page size passed with every fetch; a page number from the scroll listener is sent as pageNo,
     * so page 2 requests getFeeds(2, 18).
     */
    private int mPageSize = 18;
    /**
     * Decides which fetch customLoadMoreDataFromApi starts and which scroll listener
     * onRefreshComplete unlocks; it is read when each call runs, not when a request was issued.
     */
    private FeedNotificatioinType mFeedNotiType = FeedNotificatioinType.FEED;
    private TextView mFeed;
    private TextView mNotification;
    /**
     * Tab padding and width are converted from dp to pixels once in onCreate, then reapplied to
     * both tabs on every tab click.
     */
    private int mTabPaddingLeft;
    private int mTabPaddingRight;
    private int mTabPaddingTop;
    private int mTabPaddingBottom;
    private int mTabWidth;
    private ControlPanel mControlPanel;
    private VerticalListView mListView;
    /**
     * Read from preferences, or 0 when the key is missing, and passed to the forum screen as
     * "UserId".
     */
    private long mMyId;
    private BroadcastReceiver mNotificationReceiver;
    private ImageLoader mImageLoader;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Each list has its own listener, so each keeps its own page count and loading flag; a
     * listener is reset when its tab is selected again.
     */
    private EndlessScrollListener mNotificationScrollListener;
    private EndlessScrollListener mFeedScrollListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 for both resources turns off the transition animation when this screen opens.
        overridePendingTransition(0, 0);

        mTabPaddingLeft = ScopeUtils.convertDpToPixel(10, getBaseContext());
        mTabPaddingRight = ScopeUtils.convertDpToPixel(10, getBaseContext());
        mTabPaddingTop = ScopeUtils.convertDpToPixel(5, getBaseContext());
        mTabPaddingBottom = ScopeUtils.convertDpToPixel(5, getBaseContext());
        mTabWidth = ScopeUtils.convertDpToPixel(120, getBaseContext());
        mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences settings = getSharedPreferences("JalnoTixPrefsFile", 0);
        if (settings != null) {
            mMyId = settings.getLong("UserId", 0);
        }

        setContentView(R.layout.feed_notification_activity_layout);

        // If the connection lookup throws, panto stays null: GetNotificationsTask checks for null,
        // and the other tasks catch the resulting exception and return null or false.
        try {
            panto = getApplicationContext().getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception pe) {

        }

        // Both adapters start empty and get rows only from the fetch tasks' onPostExecute.
        notificationAdapter = new NotificationListViewAdapter(new ArrayList<NotificationItem>(), this);
        feedsAdapter = new FeedListViewAdapter(new ArrayList<Feed>(), this);

        mControlPanel = (ControlPanel) findViewById(R.id.controlPanel);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.me_scope_swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.pantoblue3);
        mSwipeRefreshLayout.setProgressViewEndTarget(true, ScopeUtils.convertDpToPixel(100, getBaseContext()));

        mListView = (VerticalListView) findViewById(R.id.feedsNotificationsList);

        // Starts on the feed tab, which matches the adapter set here and the feed scroll listener
        // attached at the end of onCreate.
        mFeedNotiType = FeedNotificatioinType.FEED;
        mListView.setAdapter(feedsAdapter);
        FlurryAgent.logEvent("Feed segment selected");


        mFeed = (TextView) findViewById(R.id.feed);
        mNotification = (TextView) findViewById(R.id.notifications);
        Typeface tf2 = Typeface.createFromAsset ( getAssets(),"HelveN.ttf");
        mFeed.setTypeface ( tf2 );
        mNotification.setTypeface ( tf2 );

        buttonlistener();
        // Appending routes the listener's page number through customLoadMoreDataFromApi; inserting
        // at the top does nothing.
        mNotificationScrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMoreAppend(int page, int totalItemsCount) {
                customLoadMoreDataFromApi(page);
            }

            @Override
            public void onLoadMoreInsert(int page, int totalItemsCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 2 is AbsListView's SCROLL_STATE_FLING. Image loading pauses during a fling and
                // resumes on idle or touch scrolling; the isInited check avoids using a loader
                // that was never set up.
                final int FLING = 2;
                if (scrollState == FLING) {
                    if (mImageLoader != null && mImageLoader.isInited()) {
                        mImageLoader.pause();
                    }
                } else {
                    if (mImageLoader != null && mImageLoader.isInited()) {
                        mImageLoader.resume();
                    }
                }
            }
        };

        // Same behaviour as the notification listener, but a separate instance so the feed keeps
        // its own paging state.
        mFeedScrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMoreAppend(int page, int totalItemsCount) {
                customLoadMoreDataFromApi(page);
            }

            @Override
            public void onLoadMoreInsert(int page, int totalItemsCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                final int FLING = 2;
                if (scrollState == FLING) {
                    if (mImageLoader != null && mImageLoader.isInited()) {
                        mImageLoader.pause();
                    }
                } else {
                    if (mImageLoader != null && mImageLoader.isInited()) {
                        mImageLoader.resume();
                    }
                }
            }
        };

        // Pull-to-refresh reloads page 0 of whichever tab is current.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        initiateRefresh();
                    }
                }
        );

        mListView.setOnScrollListener(mFeedScrollListener);

    }


    /**
     * Page 0 makes the fetch task clear the adapter before adding rows, so a refresh replaces the
     * list instead of extending it.
     */
    private void initiateRefresh() {
        customLoadMoreDataFromApi(0);
    }

    /**
     * Both fetch tasks call this after every result, including a failed one, so the loading flag
     * is always cleared and the next scroll can request more.
     */
    private void onRefreshComplete() {
        if (mFeedNotiType == FeedNotificatioinType.FEED) {
            mFeedScrollListener.setLoading(false);
        } else if (mFeedNotiType == FeedNotificatioinType.NOTIFICATION) {
            mNotificationScrollListener.setLoading(false);
        }

        // Call setRefreshing(false) when the list has been refreshed.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Despite its name, offset is a page number. It is sent as pageNo with mPageSize to the task
     * for the current tab.
     */
    public void customLoadMoreDataFromApi(int offset) {
        if (mFeedNotiType == FeedNotificatioinType.NOTIFICATION) {
            getNotifications(offset, mPageSize);
        } else if (mFeedNotiType == FeedNotificatioinType.FEED) {
            getFeeds(offset, mPageSize);
        }
    }

    /**
     * The two handlers mirror each other: the chosen tab gets the transparent-background text
     * colour and the "selected" drawable, the other gets white text and the "normal" drawable.
     * Padding is set after the background because a background drawable with its own padding
     * replaces the view's padding.
     */
    public void buttonlistener() {
        mFeed.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            public void onClick(View v) {
                FlurryAgent.logEvent("Feed segment selected");
                int color = getResources().getColor(R.color.universal_background_transparent);

                mFeed.setTextColor(color);
                color = getResources().getColor(R.color.white);
                mNotification.setTextColor(color);

                Drawable drawable = getResources().getDrawable(R.drawable.round_rect_shape_me_scope_normal_right);
                mNotification.setBackgroundDrawable(drawable);
                drawable = getResources().getDrawable(R.drawable.round_rect_shape_me_scope_selected_left);
                mFeed.setBackgroundDrawable(drawable);

                mFeed.setGravity(Gravity.CENTER);
                mNotification.setGravity(Gravity.CENTER);
                mFeed.setWidth(mTabWidth);
                mNotification.setWidth(mTabWidth);

                mFeed.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
                mNotification.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
                // The list is rebuilt only when coming from notifications. Tapping the feed tab
                // while it is already shown only restyles the tabs.
                if (mFeedNotiType != FeedNotificatioinType.FEED) {
                    mFeedNotiType = FeedNotificatioinType.FEED;
                    feedsAdapter.clear();
                    mListView.setAdapter(feedsAdapter);
                    mFeedScrollListener.reset();
                    mListView.setOnScrollListener(mFeedScrollListener);
                }
            }
        });

        mNotification.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            public void onClick(View v) {
                FlurryAgent.logEvent("Notification segment selected");
                int color = getResources().getColor(R.color.universal_background_transparent);

                mNotification.setTextColor(color);
                color = getResources().getColor(R.color.white);
                mFeed.setTextColor(color);


                Drawable drawable = getResources().getDrawable(R.drawable.round_rect_shape_me_scope_normal_left);
                mFeed.setBackgroundDrawable(drawable);
                drawable = getResources().getDrawable(R.drawable.round_rect_shape_me_scope_selected_right);
                mNotification.setBackgroundDrawable(drawable);

                mFeed.setGravity(Gravity.CENTER);
                mNotification.setGravity(Gravity.CENTER);
                mFeed.setWidth(mTabWidth);
                mNotification.setWidth(mTabWidth);

                mFeed.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
                mNotification.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
                // Since && binds tighter than ||, this rebuilds when switching tabs, or even when
                // notifications is already shown if ControlPanel has a pending notification. That
                // way a new notification forces a fresh list.
                if (mFeedNotiType != FeedNotificatioinType.NOTIFICATION || mControlPanel != null && ControlPanel.hasNotification()) {
                    mFeedNotiType = FeedNotificatioinType.NOTIFICATION;
                    notificationAdapter.clear();
                    mListView.setAdapter(notificationAdapter);
                    mNotificationScrollListener.reset();
                    mListView.setOnScrollListener(mNotificationScrollListener);
                }

                // The pending flag is cleared only after the list has been rebuilt above; clearing
                // it first would make the check at the rebuild step false.
                if (mControlPanel != null && ControlPanel.hasNotification()) {
                    ControlPanel.setHasNotification(false);
                    mControlPanel.refreshFeedButton();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        inBackground = false;
        // A new receiver is created on each resume and dropped in onPause. It only reacts when the
        // intent carries a non-empty "GCMNotificationBundle" extra.
        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = null;
                if (intent != null) {
                    bundle = intent.getBundleExtra("GCMNotificationBundle");
                }
                if (bundle != null && !bundle.isEmpty()) {
                    if (mControlPanel != null) {
                        ControlPanel.setHasNotification(true);
                        mControlPanel.refreshFeedButton();
                    }
                }
            }
        };

        // Registered with LocalBroadcastManager, so only broadcasts sent inside the app through
        // the same manager reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver((mNotificationReceiver),
                new IntentFilter("GCMNotification"));

        if (mControlPanel != null) {
            mControlPanel.updateSelectedButton(ControlButton.FEED);
            // performClick runs the notifications tab handler, which switches tabs, rebuilds the
            // list and clears the pending flag in one path.
            if (ControlPanel.hasNotification()) {
                mNotification.performClick();
            }
        }


    }


    @Override
    public void onStart() {
        super.onStart();
        // The Flurry session runs from onStart to onStop, matching the onEndSession call there.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        inBackground = true;
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is swallowed, and the field is nulled only when unregistering
        // succeeds.
        if (mNotificationReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
                mNotificationReceiver = null;
            }catch (IllegalArgumentException iae){

            }
        }
    }

    /**
     * From Honeycomb on, execute() runs tasks one at a time on a serial executor; the thread pool
     * lets this fetch run alongside other tasks.
     */
    void getNotifications(int pageNo, int pageSize) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetNotificationsTask(pageNo, pageSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetNotificationsTask(pageNo, pageSize).execute();
        }
    }

    void getFeeds(int pageNo, int pageSize) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetFeedsTask(pageNo, pageSize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetFeedsTask(pageNo, pageSize).execute();
        }
    }

    /**
     * Opens the profile screen for the given owner, passing the media URL along with the user id.
     */
    protected void startMeActivity(long mediaOwnerId, String url) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), MeActivity.class);
        intent.putExtra("UserId", mediaOwnerId);
        intent.putExtra("MediaUrl", url);
        startActivity(intent);
    }

    protected void startScopeActivity(Scope scopeItem) {

        // A null scope or owner returns without navigating, because the owner's name is read
        // further down.
        if (scopeItem == null || scopeItem.getOwner() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), ScopeMineActivity.class);

        intent.putExtra("Scope", scopeItem);
        intent.putExtra("ScopeId", scopeItem.getId());
        // "Scope" and "ScopeId" are set before this block. If reading any later field throws, the
        // rest of the extras are skipped, but the activity still starts.
        try {
            intent.putExtra("ScopeName", scopeItem.getCaption());
            intent.putExtra("ScopeCoverImage", scopeItem.getCoverImage());
            intent.putExtra("ScopeDescription", scopeItem.getDescription());
            intent.putExtra("ScopeOwnerName", scopeItem.getOwner().getName());
        } catch (Exception pe) {
        }
        startActivity(intent);
    }

    /**
     * A null media item is ignored. Otherwise the item is sent as a one-item list with position 0,
     * along with its id and the FEED operation type.
     */
    protected void startTargetMediaActivity(ImageInfo mediaDetails) {
        if (mediaDetails != null) {
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), SingleMediaActivity.class);
            intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.FEED);
            intent.putExtra("MediaSearchId", mediaDetails.getId());
            int position = 0;
            intent.putExtra("Position", position);
            ArrayList<ImageInfo> mediaList = new ArrayList<ImageInfo>();
            mediaList.add(mediaDetails);
            intent.putExtra("MediaDetailsSerialized", mediaList);
            startActivity(intent);
        }
    }

    /**
     * The media id is passed as the task's execute parameter and read as params[0].
     */
    void getSingleMediaDetails(long id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetSingleMediaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
        } else {
            new GetSingleMediaTask().execute(id);
        }
    }

    /**
     * Scope id and response are held by the task's constructor, so execute is called without
     * parameters.
     */
    void responseToScopeInvitation(long scopeId, RequestResponse response) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new ResponseToScopeInvitationTask(scopeId, response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new ResponseToScopeInvitationTask(scopeId, response).execute();
        }
    }

    /**
     * A null scope is ignored. The forum gets the scope, this user's id from preferences, and
     * whether to open the keyboard.
     */
    public void startForumActivity(Scope scopedetails, boolean showSoftKeyboard) {
        if (scopedetails != null) {
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), ScopeForumActivity.class);
            intent.putExtra("Scope", scopedetails);
            intent.putExtra("UserId", mMyId);
            intent.putExtra("showSoftKeyboard", showSoftKeyboard);
            startActivity(intent);
        }
    }


    /**
     * The two list modes held in mFeedNotiType.
     */
    private enum FeedNotificatioinType {
        FEED, NOTIFICATION
    }

    /**
     * Fetches one media item by id and opens it. If the fetch fails, the result is null and
     * nothing opens.
     */
    private class GetSingleMediaTask extends AsyncTask<Long, Void, ImageInfo> {
        protected void onPreExecute() {

        }

        @Override
        protected ImageInfo doInBackground(Long... params) {
            ImageInfo mediaDetails = null;
            try {
                mediaDetails = panto.getImage(params[0]);
            } catch (Exception e) {

            }
            return mediaDetails;
        }

        protected void onPostExecute(ImageInfo mediaDetails) {
            if (mediaDetails != null) {
                startTargetMediaActivity(mediaDetails);
            }
        }
    }

    /**
     * Page number and size are fixed when the task is created, so later tab or page changes do not
     * affect a request already in flight.
     */
    private class GetNotificationsTask extends AsyncTask<Void, Void, List<NotificationItem>> {
        int pageNo;
        int pageSize;

        GetNotificationsTask(int pageNo, int pageSize) {
            this.pageNo = pageNo;
            this.pageSize = pageSize;
        }

        protected void onPreExecute() {

        }

        @Override
        protected List<NotificationItem> doInBackground(Void... params) {
            try {
                // Without a connection this returns null right away, which onPostExecute treats
                // like a failed fetch.
                if (panto != null) {
                    return panto.getNotifications(pageNo, pageSize);
                }
            } catch (Exception pe) {
            }
            return null;
        }

        protected void onPostExecute(List<NotificationItem> notifications) {
            // A failed refresh (null) keeps the old rows. A successful but empty page 0 clears the
            // list and adds nothing.
            if (pageNo == 0 && notifications != null && notificationAdapter != null) {
                notificationAdapter.clear();
            }
            if (notifications != null && !notifications.isEmpty() && notificationAdapter != null) {
                notificationAdapter.addData(notifications);
            }
            // Runs on every outcome so the spinner and the loading flag never stay stuck.
            onRefreshComplete();
        }
    }

    private class GetFeedsTask extends AsyncTask<Void, Void, List<Feed>> {
        int pageNo;
        int pageSize;

        GetFeedsTask(int pageNo, int pageSize) {
            this.pageNo = pageNo;
            this.pageSize = pageSize;
        }

        protected void onPreExecute() {

        }

        @Override
        protected List<Feed> doInBackground(Void... params) {
            List<Feed> feeds = null;
            try {
                // If panto is null, the NullPointerException is caught with the rest and the task
                // returns null.
                feeds = panto.getFeeds(pageNo, pageSize);
            } catch (Exception pe) {
            }
            return feeds;
        }

        protected void onPostExecute(List<Feed> feedItems) {
            // Same rules as the notification task: only a non-null page 0 clears the list, and
            // only non-empty results are appended.
            if (pageNo == 0 && feedItems != null && feedsAdapter != null) {
                feedsAdapter.clear();
            }
            if (feedItems != null && !feedItems.isEmpty() && feedsAdapter != null) {
                feedsAdapter.addData(feedItems);
            }
            onRefreshComplete();
        }
    }

    private class ResponseToScopeInvitationTask extends AsyncTask<Long, Void, Boolean> {
        private long scopeId;
        private RequestResponse response;

        ResponseToScopeInvitationTask(long scopeId, RequestResponse response) {
            this.scopeId = scopeId;
            this.response = response;
        }

        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Long... params) {
            // Defaults to false, so a failed request or exception reports false instead of null.
            Boolean status = false;
            try {
                status = panto.respondToScopeInvitation(scopeId, response);
            } catch (Exception pe) {
            }
            return status;
        }

        protected void onPostExecute(Boolean status) {
            if (status != null && status.equals(true)) {
            }
        }
    }

}
