/*
 * Shows a user's profile screen by hosting a TabMeFragment in a single container and handling
 * everything around it. The profile user id comes from the launching intent, or from the stored
 * preferences when none is passed, and it decides whether the viewer owns the profile (isOwn).
 * onResume registers two local broadcast receivers, for avatar changes and for push notifications,
 * and onPause unregisters them, so they are live only while the screen is in the foreground.
 * onActivityResult passes scope results to the fragment and applies scope, avatar and count
 * changes to the adapters, SQLite and the cached ScopeUser. Background AsyncTasks load favourite
 * scopes, follow or unfollow the user and toggle favourites, and they report back on the UI thread
 * through onRefreshComplete, updateUserScopeInfo and the adapters.
 */
package com.jalnotix.android.activity.me;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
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
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatActivity;
import com.jalnotix.android.activity.mediaLikers.MediaLikersListViewAdapter;
import com.jalnotix.android.activity.scope.ScopeMineCreateFragmentActivity;
import com.jalnotix.android.activity.settings.ScopeUserSettingsActivity;
import com.jalnotix.android.asynctask.PantoAddFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoGetScopesAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoRemoveFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.customview.ControlButton;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.RecyclerView.EndlessRecyclerOnScrollListener;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.android.db.DbManager;
import com.jalnotix.android.prepare.fragment.TabMeFragment;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.android.prepare.view.ForbidViewPager;
import com.jalnotix.android.sqlite.helper.DatabaseHelper;
import com.jalnotix.client.dto.UserScopes;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Role;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeCategory;
import com.jalnotix.shared.dto.ScopeUser;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.User;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Also acts as the callback target for the add-favourite, remove-favourite and get-scopes tasks
 * started through pat, which call back into the three overridden methods below.
 */
public class MeFragmentActivity extends AsyncAppCompatActivity implements PantoAddFavoriteScopeAsyncTaskCallback,
        PantoRemoveFavoriteScopeAsyncTaskCallback,
        PantoGetScopesAsyncTaskCallback {

    /**
     * Static, so every instance shares it: it starts true, onResume sets it false and onStop sets
     * it true again, so it reads false only while some instance is between those two callbacks.
     */
    public static Boolean inBackground = true;
    private MediaLikersListViewAdapter mLikersListAdapter;
    private MeScopeRecyclerViewAdapter mPublicScopeAdapter;
    private MeScopeRecyclerViewAdapter mPrivateScopeAdapter;
    private MeScopeRecyclerViewAdapter mFavoriteScopeAdapter;
    private List<Scope> entries;
    private RecyclerView mUserPublicScopeRecyclerView;
    private RecyclerView mUserPrivateScopeRecyclerView;
    private RecyclerView mFavoriteScopeRecyclerView;
    private EndlessRecyclerOnScrollListener mPublicScopeRecyclerEndlessScrollListener;
    private EndlessRecyclerOnScrollListener mPrivateScopeRecyclerEndlessScrollListener;

    private ControlPanel mControlPanel;
    private DisplayImageOptions mDisplayOptionsAvatar;
    private DisplayImageOptions mDisplayOptionsUpperHolderBackground;
    /**
     * Paging state for the scope lists; mPageSize is the page size for public scopes and
     * mFavoriteSize the page size for favourites, both used by initiateRefresh when it reloads
     * page 0.
     */
    private long mMediaScopeId = 0;
    /**
     * -1 marks "no user id passed"; onCreate treats any negative value as the signed-in user's own
     * profile.
     */
    protected long mUserId = -1;
    private String mMediaUrl;
    private long mLikeCount = 0;
    private boolean mLastPage = false;
    private boolean mHasRequestedMore = false;
    private int mLoadedPage = 0;
    private int mPageSize = 50;
    private int mFavoriteSize = 12;
    private ImageInfo mMediaDetails;
    private BroadcastReceiver mMessageReceiver;
    /**
     * Set only after a successful registration in onResume, so onPause unregisters a receiver only
     * if it was really registered.
     */
    private boolean mChangeAvatarReceiverRegistered = false;
    private BroadcastReceiver  mNotificationReceiver;
    private boolean mNotificationReceiverRegistered = false;
    /**
     * Cached profile data; its counts are changed in place by result code 150, FavoriteScopeTask
     * and updateFavoriteScopeCount, and then shown again through updateUserScopeInfo.
     */
    protected ScopeUser mScopeUser;
    private User mPageUser;
    private ImageLoader mImageLoader;
    private View mHeaderView;
    private ScrollView mUserScrollView;
    private RelativeLayout mUserUpperHolder;
    private ImageView mUserUpperHolderBackground;
    protected ImageView mUserAvatar;
    protected ImageView mUserReporterCheckmark;
    protected ImageView mUserPartnersTag;
    protected ImageView mUserSettings;
    private ImageView mUserAddScope;
    private ImageView mUserAddPublicScope;
    private ImageView mUserAddPrivateScope;
    private RelativeLayout mUserAddScopeHolder;
    private RoundedImageView mUserToolbarAvarar;
    private TextView mUserToolbarTitle;
    private TextView mUserPublicScope;
    private TextView mFollowTv;
    private TextView mUserPublicScopeCount;
    private TextView mUserPrivateScopeCount;
    private TextView mUserPrivateScope;
    private TextView mUserName;
    private TextView mUserLocation;
    private TextView mUserFollowingCount;
    private TextView mUserFavoriteCount;
    private TextView mUserFollowerCount;
    private TextView mUserPhotoCount;
    private ImageView mUserFavoriteCountText;
    private ImageView mUserPhotoCountText;
    private TextView mUserFollowerCountText;
    private TextView mUserFollowingCountText;
    private LinearLayout mUserFollowerCountHolder;
    private LinearLayout mUserFollowingCountHolder;
    protected TextView mUserPartnersUrl;
    protected LinearLayout mUserPhotoCountHolder;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    protected LinearLayout mUserFavoriteCountHolder;
    private ForbidViewPager contentTab;
    private TabLayout scopeTab;
    private View emptyFavoriteView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns off the enter animation; onBackPressed does the same for the exit.
        ScopeUtils.noTransition(this);

        setContentView(R.layout.activity_fragment_container);

        // Converts 5dp to pixels, for example 10 px at density 2.0; the cast truncates, so density
        // 1.5 gives 7 rather than 7.5.
        padding_5dp = (int) (5 * getResources().getDisplayMetrics().density);

        Intent intent = getIntent();
        // The current mUserId (-1) is the default, so a missing "UserId" extra leaves the sentinel
        // in place.
        mUserId = intent.getLongExtra("UserId", mUserId);
        mMediaUrl = intent.getStringExtra("MediaUrl");

        // No usable id was passed, so this is the viewer's own profile: the id and avatar come
        // from shared preferences, and isOwn stays true.
        if (mUserId < 0) {
            mUserId = mScopeUserSharedPreference.getUserId();
            mMediaUrl = mScopeUserSharedPreference.getUserAvatar();
        }else {
            // An id equal to the stored one still counts as the viewer's own profile; only a
            // different id clears isOwn, which hides the options menu and switches the tab labels
            // to the "other" strings.
            if (mUserId != mScopeUserSharedPreference.getUserId()) {
                isOwn = false;
            }
        }

        // A new TabMeFragment is added when there is no saved state, receiving the resolved user id
        // as its argument.
        Fragment mMeFragment = new TabMeFragment();
        Bundle mBundle = new Bundle();
        mBundle.putLong("UserId", mUserId);
        mMeFragment.setArguments(mBundle);
        // After a recreation the fragment manager restores the earlier fragment itself, so adding
        // again would stack a second copy; in that case the fragment built above is simply
        // dropped.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.ll_container, mMeFragment).commit();
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Cleared here and set again in onStop, so other code can tell whether this screen is
        // showing.
        MeFragmentActivity.inBackground = false;




        // A new receiver is built on every resume because onPause sets the field to null after
        // unregistering it.
        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle notificationIntentBundle = null;

                if (intent != null)
                {
                    notificationIntentBundle = intent.getBundleExtra("GCMNotificationBundle");
                }

                // Only a non-empty "GCMNotificationBundle" extra counts as a notification; it sets
                // ControlPanel's static notification flag and redraws the feed button, and this
                // happens only once a control panel exists.
                if ((notificationIntentBundle != null) &&(!notificationIntentBundle.isEmpty())){

                    if (mControlPanel != null)
                    {
                        ControlPanel.setHasNotification(true);
                        mControlPanel.refreshFeedButton();
                    }
                }
            }
        };

        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {

                    // The avatar arrives as a serializable extra and is cast to String; a missing
                    // extra gives null, and nothing changes.
                    String avatar = (String) intent.getSerializableExtra("UserAvatar");
                    if (avatar != null)
                    {
                        // Storing the new URL first means later comparisons, in result code 140
                        // and updateUserScopeInfo, see the avatar that is now displayed.
                        mMediaUrl = avatar;
                        displayAvatar(mMediaUrl);
                    }
                }
            }
        };

        // Registration failures are swallowed; the flag then stays false, so onPause skips
        // unregistering that receiver.
        try{
            if (mMessageReceiver != null)
            {
                LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                        new IntentFilter("com.jalnotix.android.changeAvatar.BROADCAST"));

                mChangeAvatarReceiverRegistered = true;

            }
        }catch (Exception e)
        {

        }

        // Listens for the action "GCMNotification" on the local broadcast manager, so only
        // broadcasts sent inside this app reach it.
        try{
            if (mNotificationReceiver != null)
            {
                LocalBroadcastManager.getInstance(this).registerReceiver(
                mNotificationReceiver, new IntentFilter("GCMNotification"));

                mNotificationReceiverRegistered = true;

            }

        }catch (Exception e)
        {

        }

        // Marks the ME button as selected each time the screen returns to the foreground.
        if (mControlPanel != null) {
            mControlPanel.updateSelectedButton(ControlButton.ME);
        }

    }

    /**
     * On API 11 and above the task runs on the shared thread pool rather than the default
     * executor, so it does not wait behind other AsyncTasks; older versions use execute().
     */
    private void getFavoriteScopes(int pageNo, int pageSize, boolean needClean) {
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            new GetFavoriteScopesTask(pageNo, pageSize, needClean)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetFavoriteScopesTask(pageNo, pageSize,needClean).execute();
        }
    }
    /**
     * Loads one page of the profile user's favourite scopes off the UI thread and merges it into
     * the favourites list on the UI thread; needClean means a fresh first page that replaces the
     * list.
     */
    private class GetFavoriteScopesTask extends AsyncTask<Void, Void, List<Scope>> {

        int pageNo;
        int pageSize;
        boolean needClean;

        GetFavoriteScopesTask(int pageNo, int pageSize, boolean needClean) {
            this.pageNo = pageNo;
            this.pageSize = pageSize;
            this.needClean = needClean;
        }

        @Override
        protected List<Scope> doInBackground(Void... params) {
            try {
                // Any failure is logged and turned into null, which onPostExecute reads as
                // "nothing to show".
                return pantoOperations.getUserFavoriteScopes(mUserId, pageNo, pageSize);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Scope> result) {
            // A null result leaves the list and the tab label as they were, but the refresh
            // spinner is still stopped below.
            if (result != null) {
                // A clean load shows just this page's size in the second tab's label; an appended
                // page adds to what is already listed, for example 12 shown plus 5 new gives a
                // label ending in " 17".
                if (needClean) {
                    mFavoriteScopeAdapter.clear();
                    scopeTab.getTabAt(1).setText(getString(isOwn ? R.string.mine_collection : R.string.other_collection) + " "  + result.size());
                } else {
                    scopeTab.getTabAt(1).setText(getString(isOwn ? R.string.mine_collection : R.string.other_collection) + " "  + (mFavoriteScopeAdapter.getCount() + result.size()));
                }
                // Runs after the label is set, so the empty-view toggle in addItemsToScopeList
                // sees the merged count.
                addItemsToScopeList(result);
            }
            onRefreshComplete();
        }
    }

    /**
     * Appends a page of favourites, then shows the empty placeholder only when the adapter holds
     * no entries, so an empty first page shows it and a later empty page does not.
     */
    private void addItemsToScopeList(List<Scope> result) {
        if (mFavoriteScopeAdapter != null) {
            if (result != null) {
                mFavoriteScopeAdapter.addEntries(result);
            }
        }
        if (mFavoriteScopeAdapter.getCount() == 0) {
            emptyFavoriteView.setVisibility(View.VISIBLE);
        }else {
            emptyFavoriteView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        // Shows the header again, since onStop hid it.
        if (mHeaderView != null && mHeaderView.getVisibility() == View.GONE) {
            mHeaderView.setVisibility(View.VISIBLE);
        }
        super.onStart();
        // Starts an analytics session here; onStop ends it, so sessions follow the visible
        // lifetime of the screen.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (mHeaderView != null) {
            mHeaderView.setVisibility(View.GONE);
        }
        FlurryAgent.onEndSession(this);

        // Set last in onStop, after the header is hidden and the analytics session has ended.
        MeFragmentActivity.inBackground = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 10 edits or deletes a scope, 9 creates one, 140 changes the avatar, 150
        // reports a stat count change. Result extras use 0 for success and default to -1, so a
        // missing extra is ignored. The scope lists are the hosted TabMeFragment's, so results of
        // its own requests go back to it, and a scope created or edited from here is handed to it.
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment added in onCreate lives in R.id.ll_container, so it is found there for
        // forwarding.
        Fragment meFragment = getSupportFragmentManager().findFragmentById(R.id.ll_container);
        if ((requestCode == 9 || requestCode == 10) && meFragment != null) {
            meFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 10)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // An update result replaces the scope in both the public and private adapters,
                // because the edited scope may be in either one, and then rewrites its SQLite row.
                if (data.getIntExtra("UpdateScope", -1) == 0)
                {
                    Scope scope = (Scope) data.getSerializableExtra("Scope");
                    if (scope != null)
                    {
                        if (mPublicScopeAdapter != null) {
                            mPublicScopeAdapter.updateEntry(scope);
                            mPrivateScopeAdapter.updateEntry(scope);
                        }
                        updateScopeInSqlite(scope);
                    }
                }
                // Checked separately from the update flag, so one result can both update and
                // delete; a missing "ScopeId" gives -1, which is removed from the adapters and
                // SQLite.
                if (data.getIntExtra("DeleteScope", -1) == 0)
                {
                    long scopeId = data.getLongExtra("ScopeId", -1);

                    if (mPublicScopeAdapter != null) {
                        mPublicScopeAdapter.removeEntry(scopeId);
                        mPrivateScopeAdapter.removeEntry(scopeId);
                    }
                    deleteScopeInSqlite(scopeId);
                }
            }
        } else if (requestCode == 9) {
            if(resultCode == Activity.RESULT_OK) {
                // A created scope goes to the public adapter only when its share type is PUBLIC;
                // every other share type goes to the private adapter, and in either case it is
                // stored in SQLite.
                if (data.getIntExtra("CreateScope", -1) == 0)
                {
                    Scope scope = (Scope) data.getSerializableExtra("Scope");
                    if (scope != null)
                    {
                        if (mPublicScopeAdapter != null) {
                            if (scope.getShareType() == ShareType.PUBLIC) {
                                mPublicScopeAdapter.addNewEntry(scope);
                            }else {
                                mPrivateScopeAdapter.addNewEntry(scope);
                            }
                        }
                        insertScopeInSqlite(scope);
                    }
                }
            }
        } else if (requestCode == 140)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (data.getIntExtra("ScopeUserEditProfileActivityChangeAvatarResult", -1) == 0)
                {
                    String newProfileUrl = data.getStringExtra("UserAvatar");

                    if (newProfileUrl != null) {
                        // The avatar is reloaded only when the returned URL differs from the one
                        // on screen, which avoids a second download and blur.
                        if(!newProfileUrl.equals(mMediaUrl)) {
                            mMediaUrl = newProfileUrl;
                            displayAvatar(newProfileUrl);
                        }
                    }
                }
            }
        } else if (requestCode == 150)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Only the first of the four success flags that equals 0 is applied, because the
                // branches are chained with else. "StatCountChanged" is a signed delta: for
                // example a follower count of 10 with a delta of -1 becomes 9. A delta of zero, or
                // no profile loaded yet, changes nothing.
                int statChangeByCount = 0;

                if (data.getIntExtra("FavoriteCountUpdateResult", -1) == 0)
                {
                    statChangeByCount = data.getIntExtra("StatCountChanged", statChangeByCount);

                    if ((statChangeByCount != 0) && (mScopeUser != null))
                    {
                        mScopeUser.setFavoritedScopeCount(mScopeUser.getFavoritedScopeCount() + statChangeByCount);

                        updateUserScopeInfo(mScopeUser);
                    }

                } else if (data.getIntExtra("FollowCountUpdateResult", -1) == 0) {
                    statChangeByCount = data.getIntExtra("StatCountChanged", statChangeByCount);

                    if ((statChangeByCount != 0) && (mScopeUser != null))
                    {
                        // The sum is cast to int before it is passed to setFollowerCount.
                        mScopeUser.setFollowerCount((int) (mScopeUser.getFollowerCount() + statChangeByCount));

                        updateUserScopeInfo(mScopeUser);
                    }

                } else if (data.getIntExtra("FollowingCountUpdateResult", -1) == 0) {
                    statChangeByCount = data.getIntExtra("StatCountChanged", statChangeByCount);

                    if ((statChangeByCount != 0) && (mScopeUser != null))
                    {
                        mScopeUser.setFollowingCount(mScopeUser.getFollowingCount() + statChangeByCount);

                        updateUserScopeInfo(mScopeUser);
                    }

                } else if (data.getIntExtra("PhotosCountUpdateResult", -1) == 0) {
                    statChangeByCount = data.getIntExtra("StatCountChanged", statChangeByCount);

                    if ((statChangeByCount != 0) && (mScopeUser != null))
                    {
                        mScopeUser.setImageCount(mScopeUser.getImageCount() + statChangeByCount);

                        updateUserScopeInfo(mScopeUser);
                    }
                }
            }

        }
    }

    /**
     * True by default and cleared in onCreate when another user's profile is opened; it decides
     * whether the menu appears and which label strings are used.
     */
    private boolean isOwn = true;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(isOwn) getMenuInflater().inflate(R.menu.menu_me, menu);
        // Returning true shows the menu even when nothing was inflated for another user's profile.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;

        // Only the settings item is handled here; every other item falls through to the
        // superclass, and that result is returned.
        switch (item.getItemId()) {
            case R.id.action_user_settings: {
                openUserSettings();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
       }

    /**
     * Each receiver is unregistered only when its flag says it was registered, and then set to
     * null so onResume builds a new one; an IllegalArgumentException from unregistering is
     * ignored.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mMessageReceiver != null) {
            if (mChangeAvatarReceiverRegistered) {
                try {
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
                    mMessageReceiver = null;
                    mChangeAvatarReceiverRegistered = false;
                } catch (IllegalArgumentException e) {

                }
            }
        }

        if (mNotificationReceiver != null) {
            if (mNotificationReceiverRegistered) {
                try {
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
                    mNotificationReceiver = null;
                    mNotificationReceiverRegistered = false;
                } catch (IllegalArgumentException e) {

                }
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the finishing activity closes without an exit animation, in line
        // with noTransition in onCreate.
        overridePendingTransition(0, 0);
    }

    /**
     * Opens scope creation with a PUBLIC share type under request code 9; onActivityResult then
     * adds the result to the public list and to SQLite. The tap is logged to both Flurry and
     * Umeng.
     */
    public void addPublicScope() {
        FlurryAgent.logEvent("public scope creation button tapped");
        UmengClickUtils.createScopeClick(this);
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), ScopeMineCreateFragmentActivity.class);
        intent.putExtra("UserId", mUserId);
        intent.putExtra("ScopeShareType", ShareType.PUBLIC);
        startActivityForResult(intent, 9);
    }

    /**
     * Same as addPublicScope but with a PRIVATE share type, and it logs to Flurry only.
     */
    public void addPrivateScope () {
        FlurryAgent.logEvent("private scope creation button tapped");
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), ScopeMineCreateFragmentActivity.class);
        intent.putExtra("UserId", mUserId);
        intent.putExtra("ScopeShareType", ShareType.PRIVATE);
        startActivityForResult(intent, 9);
    }

    /**
     * Shows a ScopeUser in the header views and caches it in mScopeUser; null input is ignored. It
     * is the common redraw path after profile loads and after count changes in place.
     */
    private void updateUserScopeInfo(ScopeUser scopeUser) {
        if (scopeUser != null) {
            mScopeUser = scopeUser;
            // With no signature, the owner sees a prompt to add a description, while visitors see
            // the description view hidden.
            if(TextUtils.isEmpty(mScopeUser.getSignature())) {
                if(isOwn) {
                    ((TextView)findViewById(R.id.tv_description)).setText(R.string.add_description);
                }else{
                    findViewById(R.id.tv_description).setVisibility(View.GONE);
                }
            }else{
                ((TextView)findViewById(R.id.tv_description)).setText(mScopeUser.getSignature());
            }
            // Each role badge is shown only when the role matches exactly, so a user shows at most
            // one of the reporter and partner badges.
            mUserReporterCheckmark.setVisibility(mScopeUser.getRole() == Role.REPORTER ? View.VISIBLE : View.GONE);
            mUserPartnersTag.setVisibility(mScopeUser.getRole() == Role.PARTNER ? View.VISIBLE : View.GONE);

        if (scopeUser.getAvatar() != null) {
            // The avatar is refreshed only when nothing is drawn yet, no URL is known, or the keys
            // that URLFileNameGenerator gives for the old and new URLs differ; two URLs with the
            // same key count as the same image.
            if ((mUserAvatar.getDrawable() == null) ||
                    (mMediaUrl == null) ||
                    (!ScopeImageUtils.URLFileNameGenerator.getKey(mMediaUrl).equals(ScopeImageUtils.URLFileNameGenerator.getKey(scopeUser.getAvatar())))) {
                // The stored preference is updated whenever the raw URL string changes, even if
                // the keys above matched only after the string changed.
                if ((mMediaUrl == null) || (!mMediaUrl.equals(scopeUser.getAvatar()))) {
                    mScopeUserSharedPreference.setUserAvatar(scopeUser.getAvatar());
                }

                if((mMediaUrl != null) && (mMediaUrl.startsWith("file:///"))) {
                        mMediaUrl = scopeUser.getAvatar();
                }
                    else {
                        mMediaUrl = scopeUser.getAvatar();
                        displayAvatar(mMediaUrl);
                    }
                }
            }

            mUserFollowingCount.setText(ScopeUtils.countToString(scopeUser.getFollowingCount()));
            long followerCount = scopeUser.getFollowerCount();
            // Counts of zero or less show as 0, for example -2 becomes "0"; the same clamping is
            // used for favourites and photos below.
            if (followerCount > 0) {
                mUserFollowerCount.setText(ScopeUtils.countToString(followerCount));
            } else {
                mUserFollowerCount.setText(ScopeUtils.countToString(0));
            }
            mUserFollowerCountText.setText(followerCount > 1 ? getResources().getString(R.string.me_activity_followers) : getResources().getString(R.string.me_activity_followers));

            long favoriteCount = scopeUser.getFavoritedScopeCount();
            if (favoriteCount > 0) {
                mUserFavoriteCount.setText(ScopeUtils.countToString(favoriteCount));
            } else {
                mUserFavoriteCount.setText(ScopeUtils.countToString(0));
            }

            long photoCount = scopeUser.getImageCount();
            if (photoCount > 0) {
                mUserPhotoCount.setText(ScopeUtils.countToString(photoCount));
            } else {
                mUserPhotoCount.setText(ScopeUtils.countToString(0));
            }

            mUserName.setText(scopeUser.getName());

            // A null website leaves the URL view's text and visibility as they were; a non-null
            // one is shown only to partners.
            if (scopeUser.getWebsite() != null) {
                mUserPartnersUrl.setText(scopeUser.getWebsite());
                if (mScopeUser.getRole() == Role.PARTNER) {
                    mUserPartnersUrl.setVisibility(View.VISIBLE);
                } else {
                    mUserPartnersUrl.setVisibility(View.GONE);
                }
            }

            // getActionBar is the framework action bar, which may be null; the toolbar title below
            // is set in every case.
            if (getActionBar() != null) {
                getActionBar().setTitle(mScopeUser.getName());
            }

            mUserToolbarTitle.setText(mScopeUser.getName());
        }
    }

    @Override
    public void onAddFavoriteScopeAsyncTaskFinished(Scope result) {
    }

    @Override
    public void onRemoveFavoriteScopeAsyncTaskFinished(Boolean result) {
    }

    @Override
    public void onGetScopesAsyncTaskFinished(UserScopes result, int pageNo, ShareType shareType, boolean isLiveData) {
            // A first page clears the matching adapter before anything is added, even when the
            // result is null, so a failed first load leaves that list empty.
            if (pageNo == 0)
            {
                if (shareType == ShareType.PUBLIC)
                {
                    mPublicScopeAdapter.clear();

                }
                else if (shareType == ShareType.PRIVATE)
                {
                    mPrivateScopeAdapter.clear();
                }
            }

        if (result != null) {
            // When the result carries the user, it is applied before the scopes, so
            // addItemsToScopeGrid can read the owner name from mScopeUser when it builds draft
            // entries.
            if (result.getUser() != null) {
                mScopeUser = result.getUser();
                updateUserScopeInfo(result.getUser());

                if (mScopeUser.getRole() == Role.REPORTER)
                {
                    mUserReporterCheckmark.setVisibility(View.VISIBLE);
                }
                else {
                    mUserReporterCheckmark.setVisibility(View.GONE);
                }
            }

            // An empty scope list adds nothing and is not saved.
            if (result.getScopes() != null) {
                if (!result.getScopes().isEmpty()) {
                    addItemsToScopeGrid(result.getScopes(), shareType);

                    // Only results flagged as live are written to SQLite, keyed by page number and
                    // user id.
                    if (isLiveData) {
                        new PantoAsyncTasks.SaveScopesToSqlite(getBaseContext(), result, pageNo, mUserId).execute();
                    }
                }
            }
        }
            // Reached on every path, including a null result, so the swipe spinner always stops.
            onRefreshComplete();

     }

    /**
     * Reloads whichever tab is showing: tab 0 asks for page 0 of public scopes (50 per page)
     * through pat, and any other tab reloads page 0 of favourites (12 per page) with clearing.
     */
    private void initiateRefresh() {
        if (contentTab.getCurrentItem() == 0) {
            onLoadMoreItems(new PantoAsyncTasks.MeGetScopeParam(getBaseContext(), mUserId, ShareType.PUBLIC, 0, mPageSize, true));
        }else{
            getFavoriteScopes(0, mFavoriteSize, true);
        }
    }

    /**
     * Unfollowing asks for confirmation in a bottom dialog, while following happens at once. In
     * both cases the label and mPageUser change before the request finishes.
     */
    private void followClicked(View v) {
        if(mPageUser.isFollowed()) {
            final Dialog dialog = new Dialog(v.getContext(), R.style.DialogSlideAnimation);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            View container = getLayoutInflater().inflate(R.layout.dialog_common_positive_negative, null);
            TextView deleteTv = (TextView) container.findViewById(R.id.dialog_common_postive_action);
            TextView cancelTv = (TextView) container.findViewById(R.id.dialog_common_negative_action);
            LinearLayout holder = (LinearLayout) container.findViewById(R.id.dialog_common_positive_negative_holder);

            deleteTv.setText(getResources().getString(R.string.me_other_activity_following));
            dialog.setContentView(container);
            dialog.setCanceledOnTouchOutside(true);

            deleteTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label and flag change first, then the dialog closes, then the unfollow
                    // request starts.
                    mFollowTv.setText(getString(R.string.me_other_activity_follow));
                    mPageUser.setFollowed(false);
                    dialog.dismiss();
                    followUser(mUserId, false);
                }
            });
            cancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The layout parameters stretch the dialog across the width and pin it to the bottom;
            // they are applied after show().
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER;

            dialog.show();
            dialog.getWindow().setAttributes(lp);
            // The transparent window background lets the inflated layout's own background show.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }else {
            followUser(mUserId, true);
            mPageUser.setFollowed(true);
            mFollowTv.setText(getString(R.string.me_other_activity_followed));
        }
    }

    void followUser(long userId, boolean isFollow) {
        if (android.os.Build.VERSION.SDK_INT >= 11)
        {
            new FollowUserTask(userId, isFollow)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            new FollowUserTask(userId, isFollow).execute();
        }
    }

    /**
     * Sends a follow or unfollow request for userId off the UI thread; an exception is logged and
     * gives null.
     */
    private class FollowUserTask extends AsyncTask<Void, Void, Boolean> {

        private long userId;
        private boolean isFollowing;

        FollowUserTask(long userId, boolean isFollowing) {
            this.userId = userId;
            this.isFollowing = isFollowing;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try
            {
                if (isFollowing)
                    return pantoOperations.follow(userId);
                else
                    return pantoOperations.unfollow(userId);
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getLocalizedMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result != null) {
                if (result.equals(true)) {
                }
            }
        }
    }

    /**
     * Stops the swipe spinner only if it is running, so calling this after a non-swipe load does
     * nothing.
     */
    private void onRefreshComplete() {
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void createScope(ShareType shareType, ScopeCategory scopeCategory, String title, String description) {
        if (android.os.Build.VERSION.SDK_INT >= 11)
        {
            new CreateScopeTask(shareType, scopeCategory, title, description)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            new CreateScopeTask(shareType, scopeCategory, title, description).execute();
        }
    }

    private class CreateScopeTask extends AsyncTask<Void, Void, Long>
    {
        ShareType shareType;
        ScopeCategory scopeCategory;
        String title;
        String description;

        CreateScopeTask(ShareType shareType, ScopeCategory scopeCategory, String title, String description) {
            this.shareType = shareType;
            this.scopeCategory = scopeCategory;
            this.title = title;
            this.description = description;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Long doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Long scopeId)
        {
            if ((scopeId != null))
            {
                if (getCurrentShareType().equals(shareType))
                {
                }
            }
        }
    }

    /**
     * Does nothing when pat is null; otherwise pat fetches the page and calls back
     * onGetScopesAsyncTaskFinished on this activity.
     */
    private void onLoadMoreItems(PantoAsyncTasks.MeGetScopeParam params) {
        if (pat != null)
        {
            pat.getScopes(this, params);
        }
    }
    /**
     * Adds a page of scopes to the list for its share type, and first drops any item whose share
     * type differs from the requested one.
     */
    private void addItemsToScopeGrid(List<Scope> scopeItems, ShareType shareType) {

        if (scopeItems != null) {
            if (shareType == ShareType.PUBLIC)
            {
                ArrayList<Scope> scopeList = new ArrayList<>();
                for (Scope scope: scopeItems) {
                    if(scope.getShareType().equals(ShareType.PUBLIC)) scopeList.add(scope);
                }

                // Local drafts are listed together with the public scopes
                Cursor mCursor = DbManager.getInstance(this).getInfoList(mUserId);
                try {
                // Each draft row becomes a Scope with contentType "draft" and an id from column 0.
                // An empty "cover_path" is replaced by the my_draft string. The owner name is read
                // from mScopeUser, so a profile must be loaded before drafts are merged.
                while (mCursor.moveToNext()) {
                    Scope scope = new Scope();
                    scope.setId(mCursor.getLong(0));
                    scope.contentType = "draft";
                    String caption = mCursor.getString(mCursor.getColumnIndex("cover_path"));
                    if(TextUtils.isEmpty(caption)) {
                        caption = getString(R.string.my_draft);
                    }
                    scope.setCaption(caption);
                    UserItem owner = new UserItem();
                    owner.setName(mScopeUser.getName());
                    scope.setCoverImage(mCursor.getString(mCursor.getColumnIndex("title")));
                    scope.setOwner(owner);
                    scope.setCreationTime(new Date(mCursor.getLong(mCursor.getColumnIndex("create_time"))));
                    scopeList.add(scope);
                }
                } finally {
                    // The cursor is closed in finally, so it is released even if building a draft
                    // throws.
                    mCursor.close();
                }

                // Newest first
                Collections.sort(scopeList, new Comparator<Scope>() {

                    @Override
                    public int compare(Scope o1, Scope o2) {
                        // Sorts by creation time, newest first: times 200 and 100 compare as -1,
                        // so 200 comes first, and equal times give 0. Only this page and the
                        // drafts are sorted, then appended after what the adapter already holds.
                        return o1.getCreationTime().getTime() > o2.getCreationTime().getTime() ? -1 : (o1.getCreationTime().getTime() < o2.getCreationTime().getTime()) ? 1 : 0;
                    }
                });

                mPublicScopeAdapter.addEntries(scopeList);

                TabLayout.Tab t = scopeTab.getTabAt(0);
                // The tab label and the count text use the adapter's full count, which includes
                // the draft entries.
                t.setText(getString(isOwn? R.string.mine_scopes : R.string.other_scopes) + " " + mPublicScopeAdapter.getCount());
                mUserPublicScopeCount.setText((String.valueOf(mPublicScopeAdapter.getCount())));
            }
            else if (shareType == ShareType.PRIVATE)
            {
                List<Scope> scopeList = new ArrayList<>();
                for (Scope scope: scopeItems) {
                    if(scope.getShareType().equals(ShareType.PRIVATE)) scopeList.add(scope);
                }

                mPrivateScopeAdapter.addEntries(scopeList);

                // The private count is shown in parentheses, for example "(7)".
                mUserPrivateScopeCount.setText("(" + mPrivateScopeAdapter.getCount() + ")");
            }
        }
    }

    private void addNewItemToScopeGrid(Scope scopeItem)
    {
    }

    /**
     * Favourites or unfavourites a scope in the background, on the thread pool from API 11.
     */
    public void favoriteScope(long scopeId, boolean favorite)
    {
        if (android.os.Build.VERSION.SDK_INT >= 11)
        {
            new FavoriteScopeTask(scopeId, favorite)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            new FavoriteScopeTask(scopeId, favorite).execute();
        }
    }

    private class FavoriteScopeTask extends AsyncTask<Void, Void, Object> {

        long scopeId;
        boolean favorite = false;

        FavoriteScopeTask(long scopeId, boolean favorite) {
            this.scopeId = scopeId;
            this.favorite = favorite;
        }

        /**
         * Runs on the UI thread before the request, so the favourite count changes at once and is
         * not changed back when the request fails.
         */
        @Override
        protected void onPreExecute() {
            if ((mScopeUser != null))
            {
                int favoriteCount = mScopeUser.getFavoritedScopeCount();

                if (favorite)
                {
                    favoriteCount++;
                }
                else
                {
                    favoriteCount--;
                }

                // Clamps at zero: unfavouriting at a count of 0 gives -1, which becomes 0.
                if (favoriteCount <= 0)
                {
                    favoriteCount = 0;
                }

                mUserFavoriteCount.setText(ScopeUtils.countToString(favoriteCount));

                mScopeUser.setFavoritedScopeCount(favoriteCount);
            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            try
            {
                // The result is typed Object because adding and removing return different types;
                // an exception is logged and gives null.
                if (favorite)
                    return pantoOperations.addFavoriteScope(scopeId);
                else
                    return pantoOperations.removeFavoriteScope(scopeId);
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getLocalizedMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object scope) {
        }
    }

    private ShareType getCurrentShareType()
    {
            return mCurrentShareType;

    }

    private ShareType mCurrentShareType = ShareType.PUBLIC;
    private int padding_5dp;



    private boolean mEnterFromControlPanel = true;

    /**
     * Opens settings for this user with startActivity, so no result comes back.
     */
    private void openUserSettings() {
        // Open user settings to update user information
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), ScopeUserSettingsActivity.class);
        intent.putExtra("UserId", mUserId);
        startActivity(intent);
    }
    /**
     * Loads the avatar into the profile image and the toolbar avatar. When the profile image
     * finishes loading, the bitmap is center-cropped to the header background's current size,
     * blurred and set as that background. Any exception, including one from the blur, is swallowed
     * and leaves the earlier images.
     */
    private void displayAvatar(String avatarUrl) {
        try {
            if (mImageLoader != null) {
                mImageLoader.displayImage(avatarUrl, mUserAvatar,
                        mDisplayOptionsAvatar, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                try {
                                    Bitmap scaledBitmap =  ScopeImageUtils.scaleCenterCrop(loadedImage, mUserUpperHolderBackground.getWidth(), mUserUpperHolderBackground.getHeight());
                                    scaledBitmap = ScopeUtils.blurBitmap(scaledBitmap);
                                    mUserUpperHolderBackground.setImageBitmap(scaledBitmap);
                                }catch (Exception blurException)
                                {

                                }
                            }
                        });

                mImageLoader.displayImage(avatarUrl, mUserToolbarAvarar,
                        mDisplayOptionsAvatar);

            }
        } catch (Exception e) {

        }
    }

    /**
     * Adds a signed delta to the cached favourite count and redraws the header; mScopeUser must
     * already be set.
     */
    public void updateFavoriteScopeCount(int change)
    {
            mScopeUser.setFavoritedScopeCount(mScopeUser.getFavoritedScopeCount() + change);

        updateUserScopeInfo(mScopeUser);
    }

    /**
     * Opens MeOthersActivity with the id and avatar URL only for a different user; tapping the
     * profile's own user does nothing.
     */
    protected void startMeActivity(long userId, String userUrl) {
        // Open another user's profile
        Intent intent = new Intent();
        if (userId != mUserId)
        {
            intent.setClass(getBaseContext(), MeOthersActivity.class);
            intent.putExtra("UserId", userId);
            intent.putExtra("MediaUrl", userUrl);
            startActivity(intent);
        }
    }
    /**
     * Passes the request to pat with this activity as the callback; nothing happens when pat is
     * null.
     */
    @Override
    public void addFavoriteScope(long scopeId) {
        if (pat != null)
            pat.addFavoriteScope(this, scopeId);
    }

    @Override
    public void removeFavoriteScope(long scopeId) {
        if (pat != null)
            pat.removeFavoriteScope(this, scopeId);
    }

    /**
     * Turns NestedScrollView scroll changes into a toolbar offset kept between 0 and toolbarHeight
     * (50, in scroll pixels). The offset is clipped and reported before this event's dy is added,
     * so onMoved gets the previous event's value: at offset 40 with dy 20 it reports 40, then
     * stores 60; the next event clips that to 50 and reports 50.
     */
    public abstract class HidingScrollListener implements NestedScrollView.OnScrollChangeListener {
        private int toolbarOffset = 0;
        private int toolbarHeight = 50 ;
        /**
         * The context argument is not used.
         */
        public HidingScrollListener(Context context) {
        }

        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            clipToolbarOffset();
            onMoved(toolbarOffset);
            int dy = scrollY - oldScrollY;
            // The offset grows only while the toolbar is not fully hidden and the view scrolls
            // down, and shrinks only while it is not fully shown and the view scrolls up.
            if ((toolbarOffset < this.toolbarHeight && dy > 0) || (toolbarOffset > 0 && dy < 0)) {
                toolbarOffset += dy;
            }
        }


        /**
         * This ensures that the toolbar can only "move" within the bounds of the specified toolbarHeight
         */
        private void clipToolbarOffset() {
            if (toolbarOffset > toolbarHeight) {
                toolbarOffset = this.toolbarHeight;
            } else if (toolbarOffset < 0) {
                toolbarOffset = 0;
            }
        }
        public abstract void onMoved(int distance);
    }

    /**
     * Each SQLite helper below opens its own DatabaseHelper and closes it in finally, so the
     * database is closed even when the write throws.
     */
    private void deleteScopeInSqlite(long scopeId)
    {
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        try {
            // Deletes from the "scope" table by id; an id of -1 from a missing extra is passed
            // through as it is.
            db.deleteData("scope", scopeId);
        } finally
        {
            if (db != null)
            {
                db.closeDB();
            }
        }
    }

    private void updateScopeInSqlite(Scope scope)
    {
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        try {
            // Rewrites the stored copy of an edited scope with the instance returned by the edit
            // screen.
            db.updateScope(scope);
        } finally
        {
            if (db != null)
            {
                db.closeDB();
            }
        }
    }

    private void insertScopeInSqlite(Scope scope)
    {
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        try {
            // Stores a newly created scope, public or private, after it has been added to the
            // matching adapter.
            db.insertScope(scope);
        } finally
        {
            if (db != null)
            {
                db.closeDB();
            }
        }
    }

}
