/*
 * Hosts a three-page swipe-disabled pager (feed, comments, notifications) with a tab strip and two
 * custom text buttons that both track which section is active and keep the tab styling in sync.
 * onCreate builds the pager, tabs, button listeners and the missed-message badge, while onResume
 * registers two local broadcast receivers that onPause unregisters again. One receiver marks the
 * control panel as having a notification, the other refreshes the feed page after an upload
 * finishes. Nested AsyncTasks call the shared panto API off the main thread and either open
 * another activity or push sorted comment and notification lists into the fragments.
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
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.media.SingleMediaActivity;
import com.jalnotix.android.activity.scope.ScopeForumActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.gcm.MessageReceivingService;
import com.jalnotix.android.prepare.fragment.NotificationCommentFragment;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.android.prepare.view.ForbidViewPager;
import com.jalnotix.android.service.ImageUploadItem;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.NewsInfo;
import com.jalnotix.shared.dto.NotificationItem;
import com.jalnotix.shared.dto.NotificationType;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.request.RequestResponse;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The mFeedNotiType field and the ControlPanel static notification flag together decide whether a
 * notification button tap moves the pager. The two BroadcastReceiver fields are only non-null
 * between onResume and onPause.
 */
public class FeedNotificationFragmentActivity extends AsyncAppCompatWithTransitionActivity {

    /**
     * Looked up once in onCreate and passed to every page fragment and background task; it stays
     * null if that lookup throws.
     */
    public PantoOperations panto;

    private ViewPager mViewPager;
    private com.jalnotix.android.prepare.fragment.NotificationFragment mNotificationFragment;
    private NotificationCommentFragment mCommentFragment;
    private ControlPanel mControlPanel;
    private TextView mFeed;
    private TextView mNotification;
    private TextView mFeedNotificationCount;
    /**
     * Tracks which of the two buttons is styled as selected; page 0 maps to FEED and pages 1 and 2
     * both map to NOTIFICATION.
     */
    private FeedNotificationType mFeedNotiType = FeedNotificationType.FEED;
    private int mTabPaddingLeft;
    private int mTabPaddingRight;
    private int mTabPaddingTop;
    private int mTabPaddingBottom;
    private int mTabWidth;
    /**
     * Page size handed to each FeedFragment instance created by the adapter.
     */
    private int mPageSize = 18;
    /**
     * Public and static so other classes can read it; onResume sets it to false and onStop sets it
     * back to true.
     */
    public static Boolean inBackground = true;
    private ImageLoader mImageLoader;
    /**
     * Read from preferences in onCreate with 0 as the default when no id is stored, and sent as
     * the UserId extra when opening the forum.
     */
    private long mMyId;
    /**
     * Written by GetNewsListTask before it starts GetNotificationTask, which merges these entries
     * into the notification list.
     */
    private ArrayList<NewsInfo> mNewsInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 for both animations opens the activity with no transition; onBackPressed does
        // the same on exit.
        overridePendingTransition(0, 0);
        mTabPaddingLeft = ScopeUtils.convertDpToPixel(10, this.getBaseContext());
        mTabPaddingRight = ScopeUtils.convertDpToPixel(10, this.getBaseContext());
        mTabPaddingTop = ScopeUtils.convertDpToPixel(5, this.getBaseContext());
        mTabPaddingBottom = ScopeUtils.convertDpToPixel(5, this.getBaseContext());
        mTabWidth = ScopeUtils.convertDpToPixel(120, this.getBaseContext());
        mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = this.getSharedPreferences("JalnoTixPrefsFile", 0);
        if (settings != null) {
            mMyId = settings.getLong("UserId", 0);
        }
        setContentView(R.layout.feed_notification_fragment_activity_layout);
        mViewPager = (ViewPager) findViewById(R.id.feed_notification_viewPager);
        // The layout's pager view must be a ForbidViewPager, or this cast throws
        // ClassCastException.
        ForbidViewPager vp = (ForbidViewPager) mViewPager;
        vp.setForbid(true);
        // The adapter is built with the support fragment manager, so its fragments are restored
        // through that manager after recreation.
        mViewPager.setAdapter(new FeedNotificationPagerAdapter(getSupportFragmentManager()));
        // A limit of 3 is more than the two neighbours a three-page pager needs, so once created,
        // no page is destroyed while paging.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setPageMarginDrawable(R.color.universal_background_transparent);
        // Keeps the button styling and mFeedNotiType in step when the page changes by swiping or
        // by a tab tap.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // For example, selecting page 2 falls to the default branch, which styles the
                // notification button as selected but leaves the badge as it is.
                switch (position) {
                    case 0:
                        FlurryAgent.logEvent("Feed segment selected");
                        FeedNotificationFragmentActivity.this.updateTabUI(FeedNotificationType.FEED);
                        FeedNotificationFragmentActivity.this.mFeedNotiType = FeedNotificationType.FEED;
                        break;
                    case 1:
                        FlurryAgent.logEvent("Notification segment selected");
                        FeedNotificationFragmentActivity.this.updateTabUI(FeedNotificationType.NOTIFICATION);
                        FeedNotificationFragmentActivity.this.mFeedNotiType = FeedNotificationType.NOTIFICATION;
                        // The missed-message badge is hidden only when page 1 is reached.
                        if (mFeedNotificationCount.getVisibility() == View.VISIBLE) {
                            mFeedNotificationCount.setVisibility(View.GONE);
                        }
                        break;
                    // Reached for page 2, the notifications page.
                    default:
                        FlurryAgent.logEvent("Notification segment selected");
                        FeedNotificationFragmentActivity.this.updateTabUI(FeedNotificationType.NOTIFICATION);
                        FeedNotificationFragmentActivity.this.mFeedNotiType = FeedNotificationType.NOTIFICATION;
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Any failure while getting the connection is swallowed, so panto stays null.
        try {
            panto = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
        }
        TabLayout tabLayout = (TabLayout) findViewById(R.id.feed_notification_tabs);
        // Creates one tab per adapter page, titled by getPageTitle.
        tabLayout.setupWithViewPager(mViewPager);
        // Set after setupWithViewPager, so this listener moves the pager itself on a tab tap.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition());
                // Tab 1 is the comments page; choosing it sends a system-wide "new_notice"
                // broadcast and reports the click.
                if (tab.getPosition() == 1) {
                    sendBroadcast(new Intent("new_notice"));
                    UmengClickUtils.checkToNotification(FeedNotificationFragmentActivity.this);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        mControlPanel = (ControlPanel)findViewById(R.id.controlPanel);

        mFeed = (TextView)findViewById(R.id.feed);
        mNotification = (TextView)findViewById(R.id.notifications);
        mFeedNotificationCount = (TextView)findViewById(R.id.feed_notification_count);
        Typeface tf2 = Typeface.createFromAsset(getAssets(), "HelveN.ttf");
        mFeed.setTypeface(tf2);
        mNotification.setTypeface(tf2);
        buttonlistener();
        // Sets the initial state to the feed section, matching page 0 that the pager shows first.
        mFeedNotiType = FeedNotificationType.FEED;
        updateTabUI(FeedNotificationType.FEED);
        FlurryAgent.logEvent("Feed segment selected");

        // A count of 3, for example, shows the badge with the text "3"; a count of 0 or less
        // clears and hides it.
        int count = MessageReceivingService.getNumberOfMissedMessage(getBaseContext());
        if (count > 0) {
            mFeedNotificationCount.setText(count + "");
            mFeedNotificationCount.setVisibility(View.VISIBLE);
        }
        else {
            mFeedNotificationCount.setText("");
            mFeedNotificationCount.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each receiver is unregistered and set to null so onResume can create fresh ones; an
        // IllegalArgumentException from unregistering is ignored.
        if (mNotificationReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
                mNotificationReceiver = null;
            }
            catch (IllegalArgumentException exception) {
            }
        }
        if (mMessageReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
                mMessageReceiver = null;
            }
            catch (IllegalArgumentException exception) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The zero transition must be set after the activity finishes so the exit has no
        // animation.
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * Serves three fixed pages and remembers the live fragment for each position so receivers can
     * reach it.
     */
    private class FeedNotificationPagerAdapter extends FragmentPagerAdapter {
        /**
         * Filled in instantiateItem and emptied in destroyItem, so it holds only the fragments the
         * pager currently has.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public FeedNotificationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called by FragmentPagerAdapter only when no fragment exists yet for the position; any
         * other position falls back to a new feed page.
         */
        @Override
        public Fragment getItem(int pos) {
            Fragment fragment = null;
            switch (pos) {
                case 0:
                    fragment = FeedFragment.newInstance(panto, mPageSize, "Feed");
                    break;
                case 1:
                    fragment = NotificationCommentFragment.newInstance(panto);
                    break;
                case 2:
                    fragment = com.jalnotix.android.prepare.fragment.NotificationFragment.newInstance(panto);
                    break;
                default:
                    fragment = FeedFragment.newInstance(panto, mPageSize, "Feed");
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * super.instantiateItem may return a fragment the FragmentManager already restored instead
         * of calling getItem, so recording its result keeps registeredFragments pointing at the
         * fragment actually shown.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        /**
         * Drops the entry before the fragment is detached, so getRegisteredFragment returns null
         * for a destroyed page.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Positions outside 0 to 2 get an empty title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case 0:
                    title = FeedNotificationFragmentActivity.this.getString(R.string.attention);
                    break;
                case 1:
                    title = FeedNotificationFragmentActivity.this.getString(R.string.comment);
                    break;
                case 2:
                    title = FeedNotificationFragmentActivity.this.getString(R.string.notification);
                    break;
                default:
                    break;
            }
            return title;
        }

        /**
         * Returns null when the page at that position is not currently instantiated.
         */
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }

    /**
     * Does nothing if called before the pager is set up in onCreate.
     */
    private void switchFragment(int target) {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(target);
        }
    }

    /**
     * The selected button gets the universal_background_transparent text colour and a "selected"
     * rounded background, while the other gets white text and a "normal" one.
     */
    private void updateTabUI (FeedNotificationType type) {
        if (type == FeedNotificationType.FEED) {
            int color = getResources().getColor(R.color.universal_background_transparent);
            mFeed.setTextColor(color);
            color = getResources().getColor(R.color.white);
            mNotification.setTextColor(color);
            Drawable bg = getResources().getDrawable(R.drawable.round_rect_shape_me_scope_normal_right);
            mNotification.setBackgroundDrawable(bg);
            bg = getResources().getDrawable(R.drawable.round_rect_shape_me_scope_selected_left);
            mFeed.setBackgroundDrawable(bg);
            mFeed.setGravity(Gravity.CENTER);
            mNotification.setGravity(Gravity.CENTER);
            mFeed.setWidth(mTabWidth);
            mNotification.setWidth(mTabWidth);
            // Padding and width are set again after the backgrounds change, because setting a
            // background drawable can replace a view's padding.
            mFeed.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
            mNotification.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
        }
        else {
            int color = getResources().getColor(R.color.universal_background_transparent);
            mNotification.setTextColor(color);
            color = getResources().getColor(R.color.white);
            mFeed.setTextColor(color);
            Drawable bg = getResources().getDrawable(R.drawable.round_rect_shape_me_scope_normal_left);
            mFeed.setBackgroundDrawable(bg);
            bg = getResources().getDrawable(R.drawable.round_rect_shape_me_scope_selected_right);
            mNotification.setBackgroundDrawable(bg);
            mFeed.setGravity(Gravity.CENTER);
            mNotification.setGravity(Gravity.CENTER);
            mFeed.setWidth(mTabWidth);
            mNotification.setWidth(mTabWidth);
            mFeed.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
            mNotification.setPadding(mTabPaddingLeft, mTabPaddingTop, mTabPaddingRight, mTabPaddingBottom);
        }
    }

    /**
     * Both buttons restyle themselves on every tap, but they only move the pager when the state
     * actually has to change.
     */
    public void buttonlistener(){
        mFeed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FlurryAgent.logEvent("Feed segment selected");
                FeedNotificationFragmentActivity.this.updateTabUI(FeedNotificationType.FEED);
                // A tap on Feed while already in the feed section only restyles and logs the
                // event; it does not move the pager.
                if (FeedNotificationFragmentActivity.this.mFeedNotiType != FeedNotificationType.FEED) {
                    FeedNotificationFragmentActivity.this.mFeedNotiType = FeedNotificationType.FEED;
                    FeedNotificationFragmentActivity.this.switchFragment(0);
                }
            }
        });
        // Moves to page 1, the comments page; the notifications page at position 2 is reached only
        // by swiping or by its tab.
        mNotification.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FeedNotificationFragmentActivity.this.updateTabUI(FeedNotificationType.NOTIFICATION);
                FlurryAgent.logEvent("Notification segment selected");
                // When already in the notification state, the pager is moved back to page 1 only
                // if the control panel has a pending notification; for example, from page 2 with a
                // pending notification the tap returns to page 1.
                if (FeedNotificationFragmentActivity.this.mFeedNotiType == FeedNotificationType.NOTIFICATION) {
                    if (FeedNotificationFragmentActivity.this.mControlPanel != null && ControlPanel.hasNotification()) {
                        FeedNotificationFragmentActivity.this.mFeedNotiType = FeedNotificationType.NOTIFICATION;
                        FeedNotificationFragmentActivity.this.switchFragment(1);
                    }
                }
                else {
                    FeedNotificationFragmentActivity.this.mFeedNotiType = FeedNotificationType.NOTIFICATION;
                    FeedNotificationFragmentActivity.this.switchFragment(1);
                }
                // Clears the pending-notification flag after handling the tap and redraws the
                // panel's feed button.
                if (FeedNotificationFragmentActivity.this.mControlPanel != null && ControlPanel.hasNotification()) {
                    ControlPanel.setHasNotification(false);
                    FeedNotificationFragmentActivity.this.mControlPanel.refreshFeedButton();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the activity as in the foreground before the receivers are registered.
        inBackground = false;

        // Created anew on each resume because onPause unregisters the receiver and drops it.
        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = null;
                if (intent != null) {
                    bundle = intent.getBundleExtra("GCMNotificationBundle");
                }
                // Only a non-empty "GCMNotificationBundle" extra sets the pending flag; an intent
                // without that bundle changes nothing.
                if (bundle != null && !bundle.isEmpty()) {
                    if (FeedNotificationFragmentActivity.this.mControlPanel != null) {
                        ControlPanel.setHasNotification(true);
                        FeedNotificationFragmentActivity.this.mControlPanel.refreshFeedButton();
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver,
                new IntentFilter("GCMNotification"));

        // Refreshes the feed page after an upload broadcast carrying an ImageUploadItem.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ImageUploadItem item = (ImageUploadItem)intent.getSerializableExtra("com.jalnotix.android.uploadmediaservice.UPLOADED.ITEM");
                if (item != null && mViewPager != null) {
                    // The feed is refreshed only while page 0 is showing; an upload finishing
                    // while another page is shown causes no refresh.
                    if (mViewPager.getCurrentItem() == 0 && mViewPager.getAdapter() != null) {
                        Fragment fg = ((FeedNotificationPagerAdapter)mViewPager.getAdapter()).getRegisteredFragment(0);
                        if (fg != null && (fg instanceof FeedFragment)) {
                            ((FeedFragment)fg).initiateRefresh();
                        }
                    }
                }
            }
        };

        // A failure while registering is swallowed, leaving the upload receiver unregistered until
        // the next resume.
        try {
            if (mMessageReceiver != null) {
                LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.jalnotix.android.uploadmediaservice.BROADCAST"));
            }
        }
        catch (Exception exception) {
        }
        // If a notification arrived while the activity was away, the simulated tap switches to the
        // comments page and clears the flag.
        if (mControlPanel != null) {
            mControlPanel.updateSelectedButton(ControlButton.FEED);
            if (ControlPanel.hasNotification()) {
                mNotification.performClick();
            }
        }
    }

    /**
     * The analytics session opened here is closed in onStop.
     */
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Set together with ending the analytics session, so the flag reads true whenever the
        // activity is stopped.
        inBackground = true;
        FlurryAgent.onEndSession(this);
    }

    /**
     * Opens the profile of the given user and passes along the tapped image URL.
     */
    protected void startMeActivity(long mediaOwnerId, String imageUrl) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), MeActivity.class);
        intent.putExtra("UserId", mediaOwnerId);
        intent.putExtra("MediaUrl", imageUrl);
        startActivity(intent);
    }

    /**
     * Needs both the scope and its owner to be non-null, because the owner's name is read below.
     */
    protected void startScopeActivity(Scope scopeItem) {
        if (scopeItem == null || scopeItem.getOwner() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), ScopeMineActivity.class);
        intent.putExtra("is_open_comment", true);
        intent.putExtra("Scope", scopeItem);
        intent.putExtra("ScopeId", scopeItem.getId());
        // If any getter in this block throws, the extras already put stay in place and the
        // activity still starts without the remaining ones.
        try {
            intent.putExtra("ScopeName", scopeItem.getCaption());
            intent.putExtra("ScopeCoverImage", scopeItem.getCoverImage());
            intent.putExtra("ScopeDescription", scopeItem.getDescription());
            intent.putExtra("ScopeOwnerName", scopeItem.getOwner().getName());
        }
        catch (Exception exception) {
        }
        startActivity(intent);
    }

    /**
     * On API 11 and later, the task runs on the thread pool, so it does not wait behind other
     * AsyncTasks that share the default serial executor.
     */
    void getSingleMediaDetails(long mediaId){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            new GetSingleMediaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaId);
        }
        else {
            new GetSingleMediaTask().execute(mediaId);
        }
    }

    /**
     * The scope id and response go to the task constructor instead of execute parameters, and the
     * same executor rule as getSingleMediaDetails applies.
     */
    void responseToScopeInvitation(long scopeId, RequestResponse response) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            new ResponseToScopeInvitationTask(scopeId, response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            new ResponseToScopeInvitationTask(scopeId, response).execute();
        }
    }

    /**
     * A null scope opens nothing.
     */
    public void startForumActivity(Scope scope, boolean showSoftKeyboard) {
        if (scope != null) {
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), ScopeForumActivity.class);
            intent.putExtra("Scope", scope);
            intent.putExtra("UserId", mMyId);
            intent.putExtra("showSoftKeyboard", showSoftKeyboard);
            startActivity(intent);
        }
    }

    /**
     * Fades each page by its distance from the centre and scrolls its content by the same fraction
     * of its width. For example, at position 0.5 on a 100-pixel page, alpha is 0.5 and scrollX is
     * 50.
     */
    public class FeedNotificationPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            // Fade pages out as they move away from the centre
            view.setAlpha(1.0f - Math.abs(position));
            // At position -0.5 on a 100-pixel page, scrollX is -50.
            if (position < 0) {
                view.setScrollX((int) (view.getWidth() * position));
            }
            else if (position > 0) {
                // The two negations cancel, so this is the width times position, truncated toward
                // zero.
                view.setScrollX(-(int) (view.getWidth() * -position));
            }
            else {
                view.setScrollX(0);
            }
        }
    }

    /**
     * Created in onResume and set to null in onPause after unregistering.
     */
    private BroadcastReceiver mNotificationReceiver;
    private BroadcastReceiver mMessageReceiver;

    /**
     * Fetches one image by id and opens it in the single-media screen.
     */
    private class GetSingleMediaTask extends AsyncTask<Long, Void, ImageInfo> {
        @Override
        protected ImageInfo doInBackground(Long... params) {
            ImageInfo mediaDetails = null;
            try {
                // Any exception, including a null panto, is printed and leaves the result null, so
                // no screen opens.
                mediaDetails = panto.getImage(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mediaDetails;
        }

        @Override
        protected void onPostExecute(ImageInfo mediaDetails) {
            // The viewer gets a one-element list with Position 0, so it opens on this image.
            if (mediaDetails != null) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), SingleMediaActivity.class);
                intent.putExtra("SingleeMediaOperationType", SingleMediaActivity.SingleMediaOperationType.FEED);
                intent.putExtra("MediaSearchId", mediaDetails.getId());
                intent.putExtra("Position", 0);

                // Convert media details to ImageInfo list.
                ArrayList<ImageInfo> medium = new ArrayList<ImageInfo>();
                medium.add(mediaDetails);

                // ArrayList is Serializable, so the list goes into the intent as a serializable
                // extra.
                intent.putExtra("MediaDetailsSerialized", medium);
                startActivity(intent);
            }
        }
    }

    /**
     * First step of a two-task chain: it loads the news entries and then starts
     * GetNotificationTask.
     */
    private class GetNewsListTask extends AsyncTask<Void, Void, ArrayList<NewsInfo>> {
        @Override
        protected ArrayList<NewsInfo> doInBackground(Void... params) {
            ArrayList<NewsInfo> newsInfo = null;
            try {
                // Passes 0 and 1000 to getNewsInfos; an exception leaves the result null.
                newsInfo = panto.getNewsInfos(0, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return newsInfo;
        }

        @Override
        protected void onPostExecute(ArrayList<NewsInfo> results) {
            super.onPostExecute(results);
            // Stored even when null, in which case GetNotificationTask skips the news merge.
            mNewsInfo = results;

            // Started only after mNewsInfo is assigned on the main thread, so the notification
            // task sees the news result when it merges.
            new GetNotificationTask().execute();
        }
    }

    /**
     * Loads notifications, splits them into comment items and other items, merges the stored news
     * into the latter, and hands both lists to the two fragments.
     */
    private class GetNotificationTask extends AsyncTask<Void, Void, List<NotificationItem>> {
        @Override
        protected List<NotificationItem> doInBackground(Void... params) {
            List<NotificationItem> notifications = null;
            try {
                notifications = panto.getNotifications(0, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return notifications;
        }

        @Override
        protected void onPostExecute(List<NotificationItem> results) {
            // Stops without touching either fragment when the fetch failed or either fragment
            // reference is null.
            if (results == null || mCommentFragment == null || mNotificationFragment == null) {
                return;
            }

            // For example, a result of a COMMENT item, a COMMENT_EVENT item and any other type
            // gives two comment entries and one notification entry.
            ArrayList<NotificationItem> commentData = new ArrayList<NotificationItem>();
            ArrayList<NotificationItem> notificationData = new ArrayList<NotificationItem>();
            for (NotificationItem item : results) {
                // Only these five types count as comments; every other type goes to the
                // notification list.
                if (item.getType() == NotificationType.COMMENT ||
                        item.getType() == NotificationType.COMMENT_SCOPE ||
                        item.getType() == NotificationType.COMMENT_MIXED ||
                        item.getType() == NotificationType.COMMENT_EVENT ||
                        item.getType() == NotificationType.COMMENT_OTHER) {
                    commentData.add(item);
                }
                else {
                    notificationData.add(item);
                }
            }

            // Sorting happens only in this branch, so without news the notification list keeps the
            // order the server returned.
            if (mNewsInfo != null) {
                ArrayList<NotificationItem> newsItemList = new ArrayList<>();
                for (NewsInfo news : mNewsInfo) {
                    NotificationItem item = new NotificationItem();
                    item.setId(news.id);
                    item.setType(NotificationType.EXTRA_NEWS);
                    item.setComment(news.caption);
                    item.setData(news.content);
                    item.setCreationTime(news.publishTime);
                    // The read flag is carried in the user count: 1 when read, 0 otherwise.
                    item.setUserCount(news.counts.read ? 1 : 0);
                    newsItemList.add(item);
                }

                // News items are appended after the server notifications and then ordered with
                // them by the sort below.
                notificationData.addAll(newsItemList);

                // Newest first
                Collections.sort(notificationData, new Comparator<NotificationItem>() {
                    @Override
                    public int compare(NotificationItem lhs, NotificationItem rhs) {
                        // Returns -1 when lhs is newer, so later creation times come first; for
                        // example, times 200 and 100 sort as 200 then 100, and equal times compare
                        // as 0.
                        return lhs.getCreationTime().getTime() > rhs.getCreationTime().getTime() ? -1 :
                                (lhs.getCreationTime().getTime() < rhs.getCreationTime().getTime() ) ? 1:0 ;
                    }
                });
            }

            // Both lists are pushed even when empty, so each fragment receives the current result.
            mCommentFragment.updateData(commentData);
            mNotificationFragment.updateData(notificationData);
        }
    }

    /**
     * Sends the user's answer to a scope invitation in the background.
     */
    private class ResponseToScopeInvitationTask extends AsyncTask<Long, Void, Boolean> {
        private long scopeId;
        private RequestResponse response;

        /**
         * The values are stored in fields because doInBackground ignores its varargs parameters.
         */
        ResponseToScopeInvitationTask(long scopeId, RequestResponse response) {
            this.scopeId = scopeId;
            this.response = response;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Long... params) {
            // Stays false when the call throws, including when panto is null.
            Boolean res = false;
            try {
                res = panto.respondToScopeInvitation(scopeId, response);
            }
            catch (Exception exception) {
            }
            return res;
        }

        @Override
        protected void onPostExecute(Boolean result1) {
            // The result is checked here, but nothing is done with it.
            if (result1 != null) {
                if (result1.equals(true)) {
                }
            }
        }
    }
}
