/*
 * Shows another user's profile: a header with avatar, blurred background, counts, role badges and
 * a follow button, above a two-column grid of that user's scopes that loads one page at a time.
 * onCreate binds the views and adds an app bar listener that fades in a compact toolbar as the
 * header collapses. It also wires the count holders to open follower, following, favorite and
 * photo screens, fetches the User to set the follow labels, and starts the first load through
 * initiateRefresh. Each scope page comes back in onGetScopesAsyncTaskFinished, which clears the
 * grid on a pull-to-refresh of page 0, updates the header from the embedded ScopeUser, appends the
 * scopes and stores live data in SQLite. A follow tap changes the labels and mCurrentUser's
 * followed flag at once, and FollowUserTask restores them when its network call throws. onResume
 * and onPause register and unregister a local receiver that marks new notifications on the control
 * panel.
 */
package com.jalnotix.android.activity.me;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatActivity;
import com.jalnotix.android.activity.mediaLikers.MediaLikersListViewAdapter;
import com.jalnotix.android.activity.scope.ScopeOthersFavoriteActivity;
import com.jalnotix.android.activity.settings.ScopeUserSettingsActivity;
import com.jalnotix.android.activity.user.UserFollowersActivity;
import com.jalnotix.android.activity.user.UserFollowingActivity;
import com.jalnotix.android.asynctask.PantoAddFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoGetScopesAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoGetUserAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoRemoveFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.RecyclerView.EndlessRecyclerOnScrollListener;
import com.jalnotix.android.customview.RecyclerView.ItemOffsetDecoration;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.client.dto.UserScopes;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Role;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeBase;
import com.jalnotix.shared.dto.ScopeUser;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.List;

public class MeOthersActivity extends AsyncAppCompatActivity implements PantoAddFavoriteScopeAsyncTaskCallback,
        PantoRemoveFavoriteScopeAsyncTaskCallback, PantoGetScopesAsyncTaskCallback {

    /**
     * Static, so every instance shares one value: it is set false when any instance resumes and
     * true when any instance stops.
     */
    public static Boolean inBackground = true;
    private EndlessRecyclerOnScrollListener mRecyclerEndlessScrollListener;
    private RecyclerView mUserPublicScopeRecyclerView;

    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptionsUpperHolderBackground;
    private DisplayImageOptions mDisplayOptionsAvatar;
    private MediaLikersListViewAdapter mLikersListAdapter;
    private MeOtherScopeRecyclerViewAdapter mPublicScopeAdapter;
    private ImageInfo mMediaDetails;
    private long mMediaScopeId = 0;
    /**
     * Stays -1 when the starting intent has no "UserId" extra; the photo count click checks for a
     * value of 0 or more before opening anything.
     */
    protected long mUserId = -1;
    private long mLikeCount = 0;

    private boolean mLastPage = false;
    private boolean mHasRequestedMore = false;
    private int mLoadedPage = 0;
    /**
     * Page size sent with every scope request, both the page 0 request from a refresh and the
     * later pages from the endless scroll listener.
     */
    private int mPageSize = 50;
    private ShareType mCurrentShareType = ShareType.PUBLIC;
    /**
     * Set only after a successful registration in onResume, so onPause unregisters only a receiver
     * that is actually registered.
     */
    private boolean mNotificationReceiverRegistered = false;

    PantoOperations pantoOperations;
    private PantoAsyncTasks pat;
    private String mMediaUrl;
    private String mMyMediaUrl;
    private long mMyId;
    private RelativeLayout mUserUpperHolder;
    private ImageView mUserUpperHolderBackground;
    private TextView mUserName;
    private TextView mUserLocation;

    SharedPreferences settings;
    SharedPreferences.Editor editor;
    private ControlPanel mControlPanel;
    private BroadcastReceiver mNotificationReceiver;

    private ScrollView mUserScrollView;
    private TextView mUserFollowingCountText;
    private TextView mUserFollowerCountText;
    private TextView mUserFavoriteCountText;
    private TextView mUserPhotoCountText;
    private TextView mUserPrivateScope;
    private TextView mUserPublicScope;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private Toolbar mUserToolbar;
    private RoundedImageView mUserToolbarAvarar;
    private TextView mUserToolbarFollow;
    private TextView mUserToolbarFollowOverlay;
    private TextView mUserToolbarTitle;
    private TextView mUserFollow;

    private LinearLayout mUserFollowingCountHolder;
    private LinearLayout mUserFollowerCountHolder;
    protected LinearLayout mUserFavoriteCountHolder;
    protected LinearLayout mUserPhotoCountHolder;

    private TextView mUserFollowingCount;
    private TextView mUserFollowerCount;
    private TextView mUserFavoriteCount;
    private TextView mUserPhotoCount;

    private ImageView mBack;

    private ImageView mFollowUser;
    private ImageView mUserAddScope;
    private ImageView mFollowingUser;
    private List<Scope> entries;

    /**
     * Filled only by the getUser callback in onCreate; the follow handlers ignore taps until it
     * arrives, and followClicked reads and flips its followed flag.
     */
    private User mCurrentUser;
    private View mHeaderView;

    protected ImageView mUserAvatar;
    protected ImageView mUserPartnersTag;
    protected TextView mUserPartnersUrl;
    protected ImageView mUserReporterCheckmark;
    /**
     * Profile summary taken from the scope response; the photo count click needs it for the user
     * name extra.
     */
    protected ScopeUser mScopeUser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mode 0 is Context.MODE_PRIVATE; the same file holds this device user's id and avatar
        // read below.
        settings = getSharedPreferences("JalnoTixPrefsFile", 0);
        editor = settings.edit();

        setContentView(R.layout.me_other_activity_new_layout);
        // If no primary connection can be found, the exception is swallowed and pat stays null, so
        // each later request that goes through pat is skipped.
        try {
            pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(pantoOperations);
        } catch (Exception ex) {
        }

        Intent intent = getIntent();
        // The id passed in by the caller decides whose profile and scopes are requested; without
        // the extra it keeps the default of -1.
        mUserId = intent.getLongExtra("UserId", mUserId);
        mMediaUrl = intent.getStringExtra("MediaUrl");
        // The signed-in user's own id; when none is stored it falls back to the viewed user's id,
        // and startMeActivity then compares against that value.
        mMyId = settings.getLong("UserId", mUserId);
        mMyMediaUrl = settings.getString("UserAvatar", mMediaUrl);

        // ImageLoader from the Universal Image Loader library, shared through ScopeImageUtils; all
        // avatar and background loads below go through it.
        mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());

        // Avatar options: the default avatar drawable shows while loading, for an empty URL and on
        // failure; images are cached on disk only and decoded as RGB_565, which uses two bytes per
        // pixel instead of four.
        mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_default)
                .showImageForEmptyUri(R.drawable.avatar_default)
                .showImageOnFail(R.drawable.avatar_default)
                .resetViewBeforeLoading(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();
        // Header background options: a light gray placeholder for loading, empty and failed URLs,
        // with the same disk-only caching and RGB_565 decoding as the avatar.
        mDisplayOptionsUpperHolderBackground = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.color.lightergray)
                .showImageForEmptyUri(R.color.lightergray)
                .showImageOnFail(R.color.lightergray)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();
        mControlPanel = (ControlPanel) findViewById(R.id.controlPanel_in_me_page);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.me_scope_swiperefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary);

        mUserPublicScopeRecyclerView = (RecyclerView) findViewById(R.id.me_public_scope_recycler_view);

        mUserUpperHolder = (RelativeLayout) findViewById(R.id.me_upper_holder);
        mUserUpperHolderBackground = (ImageView) findViewById(R.id.me_upper_holder_background);
        mUserName = (TextView) findViewById(R.id.me_username);

        mUserLocation = (TextView) findViewById(R.id.me_location);
        mUserAvatar = (com.jalnotix.android.customview.RoundImageView.RoundedImageView) findViewById(R.id.me_avatar);

        mUserPartnersTag = (ImageView) findViewById(R.id.me_partners_tag);
        mUserPartnersUrl = (TextView) findViewById(R.id.me_partners_url);
        mUserReporterCheckmark = (ImageView) findViewById(R.id.me_reporter_checkmark);
        mUserToolbar = (Toolbar) findViewById(R.id.toolbar);
        mUserToolbarAvarar = (com.jalnotix.android.customview.RoundImageView.RoundedImageView) findViewById(R.id.me_toolbar_avatar);
        mUserToolbarTitle = (TextView) findViewById(R.id.me_toolbar_title);
        mUserToolbarFollow = (TextView) findViewById(R.id.me_toolbar_follow);
        mUserToolbarFollowOverlay = (TextView) findViewById(R.id.me_toolbar_follow_overlay);
        mUserFollow = (TextView) findViewById(R.id.me_follow);
        mUserFollowingCountHolder = (LinearLayout) findViewById(R.id.me_following_count_holder);
        mUserFollowerCountHolder = (LinearLayout) findViewById(R.id.me_follower_count_holder);
        mUserFavoriteCountHolder = (LinearLayout) findViewById(R.id.me_favorite_count_holder);
        mUserPhotoCountHolder = (LinearLayout) findViewById(R.id.me_photo_count_holder);
        mUserFollowingCount = (TextView) findViewById(R.id.me_following_count);
        mUserFollowerCount = (TextView) findViewById(R.id.me_follower_count);
        mUserFavoriteCount = (TextView) findViewById(R.id.me_favorite_count);
        mUserPhotoCount = (TextView) findViewById(R.id.me_photo_count);
        mUserFollowingCountText = (TextView) findViewById(R.id.me_following_count_text);
        mUserFollowerCountText = (TextView) findViewById(R.id.me_follower_count_text);

        setSupportActionBar(mUserToolbar);
        final CollapsingToolbarLayout collapsingToolbarLayout =
                (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setCollapsedTitleGravity(Gravity.CENTER);
        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // State kept between offset callbacks: scrollRange is measured on the first callback
            // and -1 means not measured yet, while isShow records whether the compact toolbar is
            // currently shown.
            int scrollRange = -1;
            boolean isShow = false;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                //Initialize the size of the scroll
                if (scrollRange == -1) {
                    // Measured only once, on the first offset change, and reused for every later
                    // callback.
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                //Check if the view is collapsed
                int showRange = 150;
                // verticalOffset is 0 when the bar is fully expanded and minus the scroll range
                // when it is fully collapsed, so the sum is the distance left before collapse.
                // Example: with scrollRange 600 and offset -500, 100 is under 150 and the toolbar
                // shows.
                if (scrollRange + verticalOffset < showRange) {
                    //When collapsed, Show your view
                    if (mUserToolbar.getVisibility() != View.VISIBLE) {
                        mUserToolbar.setVisibility(View.VISIBLE);
                    }

                    // The float cast prevents integer division. Example: 100 px left gives (150 -
                    // 100) / 150 = 0.33, and 0 px left, fully collapsed, gives 1.0.
                    float alpha = (float)(showRange - (scrollRange + verticalOffset)) / showRange;
                    mUserToolbar.setAlpha(alpha);
                    mUserToolbarAvarar.setVisibility(View.VISIBLE);
                    mUserToolbarTitle.setVisibility(View.VISIBLE);
                    mUserToolbarFollow.setVisibility(View.VISIBLE);
                    mUserToolbarFollowOverlay.setVisibility(View.VISIBLE);
                    isShow = true;
                } else if (isShow) {
                    //Expanded, hide your view
                    mUserToolbar.setVisibility(View.GONE);
                    mUserToolbarAvarar.setVisibility(View.GONE);
                    mUserToolbarTitle.setVisibility(View.GONE);
                    mUserToolbarFollow.setVisibility(View.GONE);
                    mUserToolbarFollowOverlay.setVisibility(View.GONE);
                    isShow = false;
                }
            }
        });

        // Two columns in a vertical grid; the same layout manager is given to the endless scroll
        // listener so it can track the visible position.
        GridLayoutManager publicLayoutManager = new GridLayoutManager(this, 2);
        publicLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        RecyclerView.ItemDecoration itemDecoration = new ItemOffsetDecoration(getBaseContext(), R.dimen.recyclerview_item_padding_2dot5);
        mUserPublicScopeRecyclerView.addItemDecoration(itemDecoration);
        mUserPublicScopeRecyclerView.setLayoutManager(publicLayoutManager);

        // Lets the grid take part in nested scrolling, so scrolling it also collapses and expands
        // the app bar.
        mUserPublicScopeRecyclerView.setNestedScrollingEnabled(true);
        // specify an adapter

        mPublicScopeAdapter = new MeOtherScopeRecyclerViewAdapter(this, entries, true);
        mUserPublicScopeRecyclerView.setAdapter(mPublicScopeAdapter);

        // The listener supplies the page number; each extra page is requested with the same user
        // id, page size and flags as a refresh, and the result arrives in
        // onGetScopesAsyncTaskFinished.
        mRecyclerEndlessScrollListener = new EndlessRecyclerOnScrollListener(publicLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                onLoadMoreItems(new PantoAsyncTasks.MeGetScopeParam(getBaseContext(), mUserId, null, current_page, mPageSize, true));
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Image loading pauses while the grid is dragged or settling and resumes once it
                // is idle, which cuts decoding work during flings; the isInited check keeps the
                // loader from being called before it is configured.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if (mImageLoader != null && mImageLoader.isInited())
                            mImageLoader.resume();
                        break;
                    default:
                        if (mImageLoader != null && mImageLoader.isInited())
                            mImageLoader.pause();
                }
            }
        };
        mUserPublicScopeRecyclerView.addOnScrollListener(mRecyclerEndlessScrollListener);

        ((RoundedImageView) mUserAvatar).setCornerRadius(ScopeUtils.convertDpToPixel(105, getBaseContext()));
        mUserToolbarAvarar.setCornerRadius(ScopeUtils.convertDpToPixel(35, getBaseContext()));

        // The avatar URL passed by the caller is shown at once, before any profile data arrives;
        // updateUserScopeInfo may swap it later for the server's URL.
        if (mMediaUrl != null) {
            displayAvatar( mMediaUrl);
        }

        // Each count holder opens its own list screen for the viewed user by passing mUserId as
        // "UserId" and logs a Flurry event first.
        mUserFollowingCountHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("other user follow button tapped");

                Intent intent = new Intent();
                intent.setClass(getBaseContext(), UserFollowingActivity.class);
                intent.putExtra("UserId", mUserId);
                startActivity(intent);
            }
        });
        mUserFollowerCountHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("other user follower button tapped");

                Intent intent = new Intent();
                intent.setClass(getBaseContext(), UserFollowersActivity.class);
                intent.putExtra("UserId", mUserId);
                startActivity(intent);
            }
        });
        // Does nothing until getUser has filled mCurrentUser, because followClicked dereferences
        // it.
        mUserToolbarFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("follow user button tapped");
                if (mCurrentUser != null)
                    followClicked(v);
            }
        });

        mUserToolbarFollowOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the tap to the header follow button, so both entry points end up in the
                // same handler and null check.
                mUserFollow.performClick();
            }
        });

        mUserFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "me follow clicked");
                if (mCurrentUser != null) {
                    followClicked(v);
                }
            }
        });

        mUserFavoriteCountHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("other user favorite button tapped");
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), ScopeOthersFavoriteActivity.class);
                intent.putExtra("UserId", mUserId);
                startActivity(intent);
            }
        });
        mUserPhotoCountHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("other user all public photo button tapped");
                // Needs a real id and a loaded profile, because the name extra is read from
                // mScopeUser; taps before the first scope response do nothing.
                if (mUserId >= 0 && mScopeUser != null) {
                    Intent intent = new Intent();
                    intent.setClass(getBaseContext(), ShowUserMediaActivity.class);
                    intent.putExtra("UserId", mUserId);
                    intent.putExtra("UserName", mScopeUser.getName());
                    startActivity(intent);
                }
            }
        });

        // The full User is fetched once, only for its followed state; a null result leaves the
        // labels as laid out and mCurrentUser null, so follow taps stay disabled.
        if (pat != null)
            pat.getUser(new PantoGetUserAsyncTaskCallback() {
                @Override
                public void onGetUserAsyncTaskFinished(User result) {
                    if (result!=null) {
                        mCurrentUser = result;
                        if (result.isFollowed()) {
                            mUserToolbarFollow.setText(getString(R.string.me_other_activity_followed));
                            mUserFollow.setText(getString(R.string.me_other_activity_followed));
                        } else {
                            mUserToolbarFollow.setText(getString(R.string.me_other_activity_follow));
                            mUserFollow.setText(getString(R.string.me_other_activity_follow));
                        }
                    }
                }
            }, getBaseContext(), mUserId);

        // Pull-to-refresh reloads from page 0; the spinner is stopped in
        // onGetScopesAsyncTaskFinished through onRefreshComplete.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initiateRefresh();
            }
        });

        // The first load uses the same path as pull-to-refresh, but the spinner is not showing, so
        // the grid is not cleared first.
        initiateRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared on every resume; onStop sets it back to true.
        inBackground = false;

        // A fresh receiver is built on every resume, because onPause unregisters the old one and
        // sets the field to null.
        mNotificationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = null;
                if (intent != null) {
                    bundle = intent.getBundleExtra("GCMNotificationBundle");
                }
                // Only a non-empty bundle under "GCMNotificationBundle" counts; the control panel
                // then shows the notification mark and redraws its feed button.
                if (bundle != null && !bundle.isEmpty()) {
                    if (mControlPanel != null) {
                        mControlPanel.setHasNotification(true);
                        mControlPanel.refreshFeedButton();
                    }
                }
            }
        };

        // Registered with LocalBroadcastManager, so only broadcasts from inside this app with the
        // action "GCMNotification" arrive; any failure leaves the flag false.
        try {
            if (mNotificationReceiver != null) {
                LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver,
                        new IntentFilter("GCMNotification"));
                mNotificationReceiverRegistered = true;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStart() {
        if (mHeaderView != null && mHeaderView.getVisibility() == View.GONE)
            mHeaderView.setVisibility(View.VISIBLE);
        super.onStart();
        // The Flurry session starts here and ends in onStop, so it spans the time the screen is
        // visible.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        inBackground = true;
        if (mHeaderView != null)
            mHeaderView.setVisibility(View.GONE);
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10) {
            // returned from a scope opened in the grid
            if (resultCode == RESULT_OK) {
                // A value of 0 signals a change; a missing extra reads as -1 and is ignored. The
                // "Scope" extra is read twice, and each non-null value goes to the matching
                // updateEntry overload.
                if (data.getIntExtra("UpdateScope", -1) == 0) {
                    ScopeBase updateScope = (ScopeBase) data.getSerializableExtra("Scope");
                    Scope updateMediaScope = (Scope) data.getSerializableExtra("Scope");
                    if (updateScope != null)
                        mPublicScopeAdapter.updateEntry(updateScope);
                    if (updateMediaScope != null)
                        mPublicScopeAdapter.updateEntry(updateMediaScope);
                }
                if (data.getIntExtra("DeleteScope", -1) == 0) {
                    long scopeId = data.getLongExtra("ScopeId", -1);
                    mPublicScopeAdapter.removeEntry(scopeId);
                }
            }
        } else if (requestCode == 9) {
            // returned from creating a scope
            if (resultCode == RESULT_OK) {
                if (data.getIntExtra("CreateScope", -1) == 0) {
                    Scope newItem = (Scope) data.getSerializableExtra("Scope");
                    if (newItem != null && mPublicScopeAdapter != null) {
                        mPublicScopeAdapter.addNewEntry(newItem);
                    }
                }
            }
        } else if (requestCode == 140) {
            // returned from editing the user profile
            if (resultCode == RESULT_OK) {
                // Only 0 means the avatar changed; the avatar is reloaded only when the returned
                // URL differs from mMediaUrl, which avoids reloading the same picture.
                int changeAvatarResult = data.getIntExtra("ScopeUserEditProfileActivityChangeAvatarResult", -1);
                if (changeAvatarResult == 0) {
                    String avatarString = data.getStringExtra("UserAvatar");
                    if (avatarString != null && !avatarString.equals(mMediaUrl)) {
                        mMediaUrl = avatarString;
                        displayAvatar(avatarString);
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters only what onResume registered; the field and flag are reset so the next
        // onResume starts over with a new receiver.
        if (mNotificationReceiver != null && mNotificationReceiverRegistered) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
                mNotificationReceiver = null;
                mNotificationReceiverRegistered = false;
            } catch (IllegalArgumentException ex) {
            }
        }
    }

    // SwipeRefreshLayout triggers this
    private void initiateRefresh() {
        // Rewinds the endless scroll listener with page 0 before page 0 is requested again, so
        // scroll paging starts over with the reloaded grid.
        if (mRecyclerEndlessScrollListener != null)
            mRecyclerEndlessScrollListener.reset(0, true, true);
        onLoadMoreItems(new PantoAsyncTasks.MeGetScopeParam(getBaseContext(), mUserId, null, 0, mPageSize, true));
    }

    private void onRefreshComplete() {
        // Called after every scope response, with or without data, so the spinner never stays on
        // after a finished request.
        if (mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);
    }

    private void updateUserScopeInfo(ScopeUser user) {
        // A null profile leaves the whole header as it is.
        if (user == null) {
            return;
        }

        mScopeUser = user;

        // Each badge is shown only for its own role and hidden for every other role, so stale
        // badges are cleared on each update.
        if (mScopeUser.getRole()== Role.REPORTER) {
            mUserReporterCheckmark.setVisibility(View.VISIBLE);
        } else {
            mUserReporterCheckmark.setVisibility(View.GONE);
        }
        if (mScopeUser.getRole()== Role.PARTNER) {
            mUserPartnersTag.setVisibility(View.VISIBLE);
        } else {
            mUserPartnersTag.setVisibility(View.GONE);
        }

        // avatar
        if (user.getAvatar() != null && ( mUserAvatar.getDrawable()==null ||
                mMediaUrl==null ||
                !ScopeImageUtils.URLFileNameGenerator.getKey(mMediaUrl)
                        .equals(ScopeImageUtils.URLFileNameGenerator.getKey(user.getAvatar() ))) ) {
            // Reached when the profile has an avatar and either the view has no drawable, no URL
            // is known yet, or the cache keys of the two URLs differ; the stored avatar preference
            // is written only when the raw strings differ.
            if (mMediaUrl == null || !mMediaUrl.equals(user.getAvatar())) {
                mScopeUserSharedPreference.setUserAvatar(user.getAvatar());
            }
            if (mMediaUrl != null && mMediaUrl.startsWith("file:///")) {
                mMediaUrl = user.getAvatar();
            } else {
                mMediaUrl = user.getAvatar();
                displayAvatar( mMediaUrl);
            }
        }

        // user info
        mUserFollowingCount.setText(ScopeUtils.countToString(user.getFollowingCount()));
        // Negative counts are shown as 0; the same clamp applies to favorites and photos below.
        long followerCount = user.getFollowerCount() > 0 ? user.getFollowerCount() : 0;
        mUserFollowerCount.setText(ScopeUtils.countToString(followerCount));
        mUserFollowerCountText.setText(followerCount>1 ? getResources().getString(R.string.me_activity_followers) : getResources().getString(R.string.me_activity_followers));

        long favoriteCount = user.getFavoritedScopeCount() > 0 ? user.getFavoritedScopeCount() : 0;
        mUserFavoriteCount.setText(ScopeUtils.countToString(favoriteCount));
        long photoCount = user.getImageCount() > 0 ? user.getImageCount() : 0;
        mUserPhotoCount.setText(ScopeUtils.countToString(photoCount));

        mUserName.setText(user.getName());
        // A null website leaves the earlier text and visibility unchanged; the URL is shown only
        // when the role is PARTNER.
        if (user.getWebsite() != null) {
            mUserPartnersUrl.setText(user.getWebsite());
            mUserPartnersUrl.setVisibility(mScopeUser.getRole()==Role.PARTNER ? View.VISIBLE : View.GONE);
        }
        // getActionBar returns the framework action bar; the name is also put on the compact
        // toolbar title whether or not that bar exists.
        if (getActionBar()!=null)
            getActionBar().setTitle(mScopeUser.getName());
        mUserToolbarTitle.setText(mScopeUser.getName());
    }

    @Override
    public void onAddFavoriteScopeAsyncTaskFinished(Scope result) {
    }

    @Override
    public void onRemoveFavoriteScopeAsyncTaskFinished(Boolean result) {
    }

    @Override
    public void onGetScopesAsyncTaskFinished(UserScopes result, int pageNo, ShareType shareType, boolean isLiveData) {
        // The grid is emptied only for a page 0 that arrives while the pull-to-refresh spinner is
        // showing; other pages, and page 0 of the first load, are appended.
        if (pageNo == 0 && mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing() && mPublicScopeAdapter != null) {
            mPublicScopeAdapter.clear();
        }
        if (result != null) {
            if (result.getUser() != null) {
                // The header is refreshed from the profile sent with each page, so the counts stay
                // current while paging.
                mScopeUser = result.getUser();
                updateUserScopeInfo(result.getUser());

                if (mScopeUser.getRole()== Role.REPORTER) {
                    mUserReporterCheckmark.setVisibility(View.VISIBLE);
                } else {
                    mUserReporterCheckmark.setVisibility(View.GONE);
                }
            }

            // Null or empty scope lists add nothing and are not stored; only live data is saved to
            // SQLite, with its page number and the viewed user id.
            if (result.getScopes() != null && !result.getScopes().isEmpty()) {
                addItemsToScopeGrid(result.getScopes());
                if (isLiveData)
                    new PantoAsyncTasks.SaveScopesToSqlite(getBaseContext(), result, pageNo, mUserId).execute();
            }
        }
        onRefreshComplete();
    }

    /**
     * Every page request goes through here with this activity as the callback; without a
     * connection (pat null) nothing is sent and the spinner is not stopped.
     */
    private void onLoadMoreItems(PantoAsyncTasks.MeGetScopeParam param) {
        if (pat != null) {
            pat.getScopes(this, param);
        }
    }

    private void addItemsToScopeGrid(List<Scope> scopeItems) {
        // Null or empty lists are ignored, so the adapter is never asked to add nothing.
        if (mPublicScopeAdapter != null && scopeItems != null && !scopeItems.isEmpty()) {
            mPublicScopeAdapter.addEntries(scopeItems);
        }
    }

    private void addNewItemToScopeGrid(Scope newItem) {
        if (mPublicScopeAdapter != null && newItem != null) {
            mPublicScopeAdapter.addNewEntry(newItem);
        }
    }

    ////// Panto async tasks /////

    public void favoriteScope(long id, boolean isFavorite) {
        // From API 11 on, the task runs on the shared thread pool, so it does not wait behind
        // other AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            (new FavoriteScopeTask(id, isFavorite)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            (new FavoriteScopeTask(id, isFavorite)).execute();
        }
    }

    /**
     * Adds or removes a favorite on a worker thread; isFavorite picks which call is made.
     */
    private class FavoriteScopeTask extends AsyncTask<Void, Void, Object> {
        boolean favorite = false;
        long scopeId;

        FavoriteScopeTask(long scopeId, boolean isFavorite) {
            this.scopeId = scopeId;
            this.favorite = isFavorite;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object result = null;

            try {
                // Any exception is logged and leaves the result null.
                result = (favorite) ? pantoOperations.addFavoriteScope(scopeId) : pantoOperations.removeFavoriteScope(scopeId);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
        }
    }

    /**
     * Same executor choice as favoriteScope; userFollowed is the state being requested, true to
     * follow and false to unfollow.
     */
    void followUser(long userId, boolean userFollowed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            (new FollowUserTask(userId, userFollowed))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            (new FollowUserTask(userId, userFollowed))
                    .execute();
        }
    }

    /**
     * Sends one follow or unfollow request; isFollowing holds the requested state, not the state
     * the user had before the tap.
     */
    private class FollowUserTask extends AsyncTask<Void, Void, Boolean> {
        private long userId;
        private boolean isFollowing;


        FollowUserTask(long userId, boolean userFollowed) {
            this.userId = userId;
            this.isFollowing = userFollowed;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays null when the call throws, which lets onPostExecute tell an error apart from a
            // returned false.
            Boolean success = null;
            try {
                success = isFollowing ? pantoOperations.follow(this.userId) : pantoOperations
                        .unfollow(this.userId);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A request that ended in an error restores the previous follow state on screen.
            if (result != null && result.equals(true)) {
            } else if (result == null && mCurrentUser != null) {
                // Only a null result, from an exception, rolls back: a requested follow returns to
                // not followed with the "follow" label, and a requested unfollow returns to
                // "followed". True and false both keep the state set by followClicked.
                mCurrentUser.setFollowed(!isFollowing);
                String label = getString(isFollowing ? R.string.me_other_activity_follow : R.string.me_other_activity_followed);
                mUserToolbarFollow.setText(label);
                mUserFollow.setText(label);
            }
        }
    }

    private ShareType getCurrentShareType() {
        return mCurrentShareType;
    }

    private void openUserSettings() {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), ScopeUserSettingsActivity.class);
        intent.putExtra("UserId", mUserId);
        startActivity(intent);
    }

    /**
     * Loads the URL into the header avatar and, on success, into a blurred header background; the
     * toolbar avatar gets the same URL with the same options. Failures in either load leave the
     * views as they are.
     */
    private void displayAvatar( final String mediaUrl) {
        try {
            if (mImageLoader != null) {
                mImageLoader.displayImage( mediaUrl, mUserAvatar, mDisplayOptionsAvatar, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String ImageUrl, View view, Bitmap loadedImage) {
                        // The thread only posts a Runnable to the UI thread, where the view's
                        // current width and height are read and the bitmap is cropped, blurred and
                        // set.
                        Thread background = new Thread() {

                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The loaded bitmap is center-cropped to the
                                            // background view's size before blurring, so it fills
                                            // the header without stretching.
                                            mUserUpperHolderBackground.setImageBitmap(ScopeUtils.blurBitmap(ScopeImageUtils.scaleCenterCrop(loadedImage, mUserUpperHolderBackground.getWidth(), mUserUpperHolderBackground.getHeight())));
                                        } catch (Exception ex) {
                                            // background stays as it is if blurring fails
                                        }
                                    }
                                });
                            }
                        };
                        background.start();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                });
                // Started right after the first request, so both avatars load from the same URL
                // and disk cache entry.
                mImageLoader.displayImage(mediaUrl, mUserToolbarAvarar, mDisplayOptionsAvatar);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the signed-in user's own profile screen when the id matches mMyId, and this screen
     * otherwise; the avatar URL is passed so the next screen can show it at once.
     */
    protected void startMeActivity(long userId, String mediaUrl) {
        Intent intent = new Intent();
        if (userId == mMyId)
            intent.setClass(getBaseContext(), MeActivity.class);
        else
            intent.setClass(getBaseContext(), MeOthersActivity.class);
        intent.putExtra("UserId", userId);
        intent.putExtra("MediaUrl", mediaUrl);
        startActivity(intent);
    }

    @Override
    public void addFavoriteScope(long scopeId) {
        // Delegates to pat with this activity as the callback; without a connection nothing is
        // sent.
        if (pat != null)
            pat.addFavoriteScope(this, scopeId);
    }

    @Override
    public void removeFavoriteScope(long scopeId) {
        if (pat != null)
            pat.removeFavoriteScope(this, scopeId);
    }

    private void followClicked(View v) {
        // Callers check mCurrentUser for null first. A followed user gets a confirmation dialog
        // before unfollowing, while a user not yet followed is followed at once.
        if (mCurrentUser.isFollowed()) { // already followed, click to unfollow
            final Dialog dialog = new Dialog(v.getContext(), R.style.DialogSlideAnimation);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_common_positive_negative, null);
            final TextView delete = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
            final TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
            final LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_common_positive_negative_holder);

            // The confirm button shows the "following" string; tapping it unfollows, and cancel or
            // a tap outside just closes the dialog.
            delete.setText(getResources().getString(R.string.me_other_activity_following));
            dialog.setContentView(dialogView);
            dialog.setCanceledOnTouchOutside(true);

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Labels and the followed flag flip before the request is sent and are rolled
                    // back if the request ends in an error.
                    mUserToolbarFollow.setText(getString(R.string.me_other_activity_follow));
                    mUserFollow.setText(getString(R.string.me_other_activity_follow));
                    mCurrentUser.setFollowed(false);
                    dialog.dismiss();
                    // The request starts after the labels and flag have changed; FollowUserTask
                    // rolls them back only if the call throws.
                    followUser(mUserId, false);
                }
            });

            // "Cancel"
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The dialog is made full width, wrap height and pinned to the bottom edge; the
            // transparent window background lets the inflated layout's own background show.
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            dialog.show();
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } else { // not followed yet, click to follow
            // follow this user
            followUser(mUserId, true);
            // onPostExecute runs on the UI thread only after this method returns, so a rollback
            // always sees the flag set here.
            mCurrentUser.setFollowed(true);
            mUserToolbarFollow.setText(getString(R.string.me_other_activity_followed));
            mUserFollow.setText(getString(R.string.me_other_activity_followed));
        }
    }
}
