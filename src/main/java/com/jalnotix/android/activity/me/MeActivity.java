/*
 * Shows a user's profile page. onCreate works out which user to show from the "UserId" extra,
 * falls back to the signed-in user from shared preferences, and hosts a TabMeFragment that
 * receives that id. Helper methods fill the header views from a ScopeUser, load public and private
 * scopes through pat and its onGetScopesAsyncTaskFinished callback, merge local drafts into the
 * public list, and page favorite scopes through GetFavoriteScopesTask. Follow, favorite and
 * favorites-loading work runs in AsyncTasks that call pantoOperations off the main thread, on the
 * thread pool from Honeycomb on. isOwn, set once in onCreate, chooses the own-profile or
 * other-profile strings and decides whether the settings menu is inflated.
 */
package com.jalnotix.android.activity.me;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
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
 * Implements the favorite add/remove and get-scopes callback interfaces, so pat can hand results
 * back to this activity by passing it as the callback.
 */
public class MeActivity extends AsyncAppCompatActivity implements PantoAddFavoriteScopeAsyncTaskCallback,
        PantoRemoveFavoriteScopeAsyncTaskCallback, PantoGetScopesAsyncTaskCallback{

    private ForbidViewPager contentTab;

    private long mMediaScopeId = 0;

    /**
     * -1 means no user id was passed in; onCreate replaces any negative value with the signed-in
     * user's id. It is protected so subclasses can read the id of the shown profile.
     */
    protected long mUserId = -1;
    /**
     * URL of the avatar currently shown. updateUserScopeInfo compares it with the server's avatar
     * to decide whether to reload the image.
     */
    private String mMediaUrl;
    private long mLikeCount = 0;
    private ControlPanel mControlPanel;
    private boolean mLastPage = false;

    private boolean mHasRequestedMore = false;

    private int mLoadedPage = 0;
    /**
     * Page sizes: 50 scopes per public-scope page and 12 per favorites page. initiateRefresh uses
     * both for page 0.
     */
    private int mPageSize = 50;
    private int mFavoriteSize = 12;

    private RecyclerView mFavoriteScopeRecyclerView;

    private MeScopeRecyclerViewAdapter mPublicScopeAdapter;
    private MeScopeRecyclerViewAdapter mPrivateScopeAdapter;
    private MeScopeRecyclerViewAdapter mFavoriteScopeAdapter;

    private ImageView mUserAddScope;
    private RoundedImageView mUserToolbarAvarar;
    private TextView mUserName;
    private TextView mUserFollowerCount;

    private TextView mUserFollowingCount;
    private TextView mUserPublicScopeCount;
    private TextView mUserPrivateScopeCount;

    private TextView mUserPublicScope;
    private TextView mUserPrivateScope;
    private RecyclerView mUserPublicScopeRecyclerView;
    private RecyclerView mUserPrivateScopeRecyclerView;

    private LinearLayout mUserFollowingCountHolder;
    private LinearLayout mUserFollowerCountHolder;
    protected LinearLayout mUserFavoriteCountHolder;
    protected LinearLayout mUserPhotoCountHolder;
    /**
     * These flags gate unregistration in onPause. They are cleared only after unregisterReceiver
     * returns, so a receiver is unregistered at most once per registration.
     */
    private boolean mChangeAvatarReceiverRegistered = false;
    private boolean mNotificationReceiverRegistered = false;

    private ImageLoader mImageLoader;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mFollowTv;

    private ImageView mUserAddPublicScope;
    private ImageView mUserAddPrivateScope;
    private TextView mUserPhotoCount;
    private TextView mUserFavoriteCount;

    private ImageView mUserUpperHolderBackground;
    private RelativeLayout mUserUpperHolder;
    private DisplayImageOptions mDisplayOptionsUpperHolderBackground;
    private TextView mUserFollowerCountText;
    private TextView mUserFollowingCountText;
    private TextView mUserToolbarTitle;
    private ImageView mUserPhotoCountText;
    private ImageView mUserFavoriteCountText;
    private List<Scope> entries;
    private View mHeaderView;
    private MediaLikersListViewAdapter mLikersListAdapter;
    private ImageInfo mMediaDetails;
    private User mPageUser;
    private ScrollView mUserScrollView;
    private RelativeLayout mUserAddScopeHolder;
    private View emptyFavoriteView;

    private TabLayout scopeTab;

    protected ScopeUser mScopeUser;

    /**
     * Read by CreateScopeTask through getCurrentShareType, so its result is applied only while
     * this share type is still current.
     */
    private ShareType mCurrentShareType = ShareType.PUBLIC;

    protected ImageView mUserAvatar;

    private DisplayImageOptions mDisplayOptionsAvatar;

    protected ImageView mUserSettings;

    protected TextView mUserPartnersUrl;

    protected ImageView mUserPartnersTag;

    private boolean mEnterFromControlPanel = true;

    private TextView mUserLocation;

    protected ImageView mUserReporterCheckmark;

    private EndlessRecyclerOnScrollListener mPrivateScopeRecyclerEndlessScrollListener;

    private EndlessRecyclerOnScrollListener mPublicScopeRecyclerEndlessScrollListener;

    /**
     * 5dp converted to whole pixels, e.g. density 2.0 gives 10 px and density 1.5 gives 7 px after
     * the int cast truncates.
     */
    private int padding_5dp;

    /**
     * True unless onCreate received a non-negative UserId that differs from the signed-in user's
     * id.
     */
    private boolean isOwn = true;
    private BroadcastReceiver mMessageReceiver;
    private BroadcastReceiver mNotificationReceiver;
    /**
     * Static, so it is shared by every instance of this activity. onStop sets it to true.
     */
    public static Boolean inBackground = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScopeUtils.noTransition(this);
        setContentView(R.layout.activity_fragment_container);
        // The float product is truncated toward zero by the cast, so 5 * 2.625 = 13.125 becomes
        // 13.
        padding_5dp = (int) (5 * getResources().getDisplayMetrics().density);
        Intent intent = getIntent();
        // Falls back to the current mUserId (-1) when the extra is absent, which leads into the
        // own-profile branch below.
        mUserId = intent.getLongExtra("UserId", mUserId);
        mMediaUrl = intent.getStringExtra("MediaUrl");
        // A missing or negative id shows the signed-in user. The avatar then comes from
        // preferences instead of the MediaUrl extra.
        if (mUserId < 0) {
            mUserId = mScopeUserSharedPreference.getUserId();
            mMediaUrl = mScopeUserSharedPreference.getUserAvatar();
        } else {
            // A passed id equal to the signed-in user's id still counts as the own profile.
            if (mUserId != mScopeUserSharedPreference.getUserId()) isOwn = false;
        }


        TabMeFragment meFragment = new TabMeFragment();
        Bundle mBundle = new Bundle();
        // The fragment receives the resolved id under the same "UserId" key the intent used, so it
        // never sees a negative id.
        mBundle.putLong("UserId", mUserId);
        meFragment.setArguments(mBundle);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.ll_container, meFragment).commit();
    }

    /**
     * Starts GetFavoriteScopesTask for one page. When needClean is true, the adapter is cleared
     * before the new items are added.
     */
    private void getFavoriteScopes(int pageNo, int pageSize, boolean needClean)
    {
        // Execute Async task
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            // On Honeycomb and later, executeOnExecutor with the thread pool lets this task run
            // alongside other AsyncTasks instead of queuing on the default serial executor. Older
            // releases run plain execute().
            new GetFavoriteScopesTask(pageNo, pageSize, needClean).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            new GetFavoriteScopesTask(pageNo, pageSize, needClean).execute();
        }
    }


    /**
     * Appends a page of favorite scopes, then shows the empty placeholder while the adapter holds
     * no items and hides it otherwise.
     */
    private void addItemsToScopeList(List<Scope> scopeItems) {
        if (mFavoriteScopeAdapter != null)
        {
            if (scopeItems != null)
            {
                mFavoriteScopeAdapter.addEntries(scopeItems);
            }
        }
        // A null or empty page still reaches this check, so a first empty page shows the
        // placeholder.
        if (mFavoriteScopeAdapter.getCount() == 0) {
            emptyFavoriteView.setVisibility(View.VISIBLE);
            mFavoriteScopeAdapter.notifyDataSetChanged();
        } else {
            emptyFavoriteView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onStart() {
        // Restores the header that onStop hid, before the activity becomes visible again.
        if(mHeaderView !=null && mHeaderView.getVisibility() == View.GONE){
            mHeaderView.setVisibility(View.VISIBLE);
        }
        super.onStart();
        // Opens an analytics session that onEndSession in onStop closes, so each start/stop pair
        // brackets one session.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mHeaderView !=null)mHeaderView.setVisibility(View.GONE);
        FlurryAgent.onEndSession(this);
        inBackground = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(isOwn)getMenuInflater().inflate(R.menu.menu_me, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the settings item is handled here; every other item goes to the superclass.
        switch (id)
        {
            case R.id.action_user_settings:
                openUserSettings();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister since the activity is not visible
        if (mMessageReceiver != null && mChangeAvatarReceiverRegistered) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
                mMessageReceiver = null;
                mChangeAvatarReceiverRegistered = false;
            }catch (IllegalArgumentException e){
            }
        }
        if(mNotificationReceiver != null && mNotificationReceiverRegistered){
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(
                        mNotificationReceiver);
                mNotificationReceiver = null;
                mNotificationReceiverRegistered = false;
            }catch (IllegalArgumentException e){

            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Passing 0 for both animations removes the exit transition that super.onBackPressed would
        // otherwise play.
        overridePendingTransition(0, 0);
    }

    public void addPublicScope()
    {
        FlurryAgent.logEvent("public scope creation button tapped");
        UmengClickUtils.createScopeClick(this);
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), ScopeMineCreateFragmentActivity.class);
        intent.putExtra("UserId", mUserId);
        intent.putExtra("ScopeShareType", ShareType.PUBLIC);
        // Public and private creation both use request code 9, so a result handler can tell them
        // apart only by the ScopeShareType extra, not by the code.
        startActivityForResult(intent, 9);
    }

    //need refactor with the public scope create code above+++ some duplicate code there can be eliminated
    public void addPrivateScope()
    {
        FlurryAgent.logEvent("private scope creation button tapped");
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), ScopeMineCreateFragmentActivity.class);
        intent.putExtra("UserId", mUserId);
        intent.putExtra("ScopeShareType", ShareType.PRIVATE);
        startActivityForResult(intent, 9);
    }

    /**
     * A null scopeUser is ignored. Otherwise it becomes mScopeUser and every header field is
     * rewritten from it.
     */
    private void updateUserScopeInfo(ScopeUser scopeUser)
    {
        if (scopeUser != null)
        {
            mScopeUser = scopeUser;
            // An empty signature shows an "add description" prompt on the user's own profile and
            // hides the description view on other users' profiles.
            if( TextUtils.isEmpty(mScopeUser.getSignature())){
                if(isOwn){
                    ((TextView)findViewById(R.id.tv_description)).setText(R.string.add_description);
                }else{
                    findViewById(R.id.tv_description).setVisibility(View.GONE);
                }
            }else{
                ((TextView)findViewById(R.id.tv_description)).setText(mScopeUser.getSignature());
            }
            mUserReporterCheckmark.setVisibility(mScopeUser.getRole() == Role.REPORTER ? View.VISIBLE : View.GONE);
            mUserPartnersTag.setVisibility(mScopeUser.getRole() == Role.PARTNER ? View.VISIBLE : View.GONE);
            // Reloads the avatar only when the server has one and either nothing is drawn yet, no
            // URL is known, or the cache keys of the two URLs differ. Comparing keys instead of
            // raw strings skips reloads for URLs that map to the same cached file.
            if ((scopeUser.getAvatar() != null) && (mUserAvatar.getDrawable() == null || mMediaUrl == null || !ScopeImageUtils.URLFileNameGenerator.getKey(mMediaUrl).equals(ScopeImageUtils.URLFileNameGenerator.getKey(scopeUser.getAvatar()))))
            {
                // The saved preference is rewritten only when the URL string itself differs, even
                // if the cache keys differed.
                if (mMediaUrl == null || !mMediaUrl.equals(scopeUser.getAvatar())) {
                    mScopeUserSharedPreference.setUserAvatar(scopeUser.getAvatar());
                }
                if (mMediaUrl != null && mMediaUrl.startsWith("file:///"))
                {
                    mMediaUrl = scopeUser.getAvatar();
                }
                else
                {
                    mMediaUrl = scopeUser.getAvatar();
                    displayAvatar(mMediaUrl);
                }
            }

            mUserFollowingCount.setText(ScopeUtils.countToString(scopeUser.getFollowingCount()));
            long countFollower = scopeUser.getFollowerCount();
            // Negative counts are clamped before formatting, e.g. a follower count of -3 shows as
            // 0. The same clamping is applied to favorites and photos below.
            if(countFollower<=0){countFollower = 0;}
            mUserFollowerCount.setText(ScopeUtils.countToString(countFollower));
            mUserFollowerCountText.setText(countFollower > 1 ? getResources().getString(R.string.me_activity_followers) : getResources().getString(R.string.me_activity_followers));
            long count = scopeUser.getFavoritedScopeCount();
            if(count<=0){count = 0;}
            mUserFavoriteCount.setText(ScopeUtils.countToString(count));
            count = scopeUser.getImageCount();
            if(count<=0){count = 0;}
            mUserPhotoCount.setText(ScopeUtils.countToString(count));
            mUserName.setText(scopeUser.getName());
            if (scopeUser.getWebsite() != null)
            {
                mUserPartnersUrl.setText(scopeUser.getWebsite());
                // The website view is updated only when a website exists, and it is visible only
                // for PARTNER users.
                mUserPartnersUrl.setVisibility(mScopeUser.getRole() != Role.PARTNER ? View.GONE : View.VISIBLE);
            }

            if(getActionBar() != null)getActionBar().setTitle(mScopeUser.getName());
            mUserToolbarTitle.setText(mScopeUser.getName());
        }
    }

    @Override
    public void onAddFavoriteScopeAsyncTaskFinished(Scope result) { }

    @Override
    public void onRemoveFavoriteScopeAsyncTaskFinished(Boolean result) { }

    /**
     * Callback for pat.getScopes. Page 0 means a fresh load, so the adapter for that share type is
     * cleared first.
     */
    @Override
    public void onGetScopesAsyncTaskFinished(UserScopes result, int pageNo, ShareType shareType, boolean isLiveData)
    {
        if (pageNo == 0)
        {
            if (shareType == ShareType.PUBLIC)
            {
                // The clear happens before the null check on result, so a failed first-page load
                // leaves the list empty.
                mPublicScopeAdapter.clear();
            }
            else if (shareType == ShareType.PRIVATE)
            {
                mPrivateScopeAdapter.clear();
            }
        }

        if (result != null)
        {
            // Update the user information
            if (result.getUser() != null)
            {
                mScopeUser = result.getUser();
                updateUserScopeInfo(result.getUser());
                if (mScopeUser.getRole() == Role.REPORTER)
                {
                    mUserReporterCheckmark.setVisibility(View.VISIBLE);
                }
                else
                {
                    mUserReporterCheckmark.setVisibility(View.GONE);
                }
            }

            // Add the returned scopes to the grid and cache live data
            if (result.getScopes() != null && !result.getScopes().isEmpty())
            {
                addItemsToScopeGrid(result.getScopes(), shareType);

                // Only data fetched from the server is written back to SQLite, so cached results
                // are not saved again.
                if (isLiveData)
                {
                    new PantoAsyncTasks.SaveScopesToSqlite(getBaseContext(), result, pageNo, mUserId).execute();
                }
            }
        }

        // The refresh spinner is stopped on every path, including a null result.
        onRefreshComplete();
    }

    // Reloads the first page of the currently shown tab
    private void initiateRefresh()
    {
        // Tab 0 reloads the first page of public scopes through pat. Any other tab reloads the
        // first page of favorites with needClean set, so the list is replaced rather than
        // appended.
        if(contentTab.getCurrentItem() == 0)
            onLoadMoreItems(new PantoAsyncTasks.MeGetScopeParam(this.getBaseContext(), mUserId, ShareType.PUBLIC, 0, mPageSize, true));
        else getFavoriteScopes(0, mFavoriteSize, true);
    }

    /**
     * Needs mPageUser to be set. If the user is already followed, a confirmation dialog is shown
     * first; otherwise the follow request is sent at once. In both cases the button text and
     * mPageUser are updated immediately, without waiting for the server's answer.
     */
    private void followClicked(View v)
    {
        if (mPageUser.isFollowed())
        {
            final Dialog dialog = new Dialog(v.getContext(), R.style.DialogSlideAnimation);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_common_positive_negative, null);
            TextView delete = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
            TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
            LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.dialog_common_positive_negative_holder);
            delete.setText(getResources().getString(R.string.me_other_activity_following));
            dialog.setContentView(dialogView);
            dialog.setCanceledOnTouchOutside(true);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming the dialog flips the label and the flag locally, closes the
                    // dialog, then sends the unfollow request.
                    mFollowTv.setText(getString(R.string.me_other_activity_follow));
                    mPageUser.setFollowed(false);
                    dialog.dismiss();
                    followUser(mUserId, false);
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Copies the dialog window's current attributes, then makes the window full width,
            // wrap-content height and pinned to the bottom. These are applied after show() along
            // with a transparent background.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            dialog.show();
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        else
        {
            followUser(mUserId, true);
            mPageUser.setFollowed(true);
            mFollowTv.setText(getString(R.string.me_other_activity_followed));
        }
    }

    void followUser(long userId, boolean follow)
    {
        // Execute Async task
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            // Same executor choice as getFavoriteScopes: the thread pool on Honeycomb and later,
            // the default executor before that.
            new FollowUserTask(userId, follow).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            new FollowUserTask(userId, follow).execute();
        }
    }

    private void onRefreshComplete()
    {
        // Turns the spinner off only if it is showing, so calling this after a non-swipe load has
        // no effect.
        if (mSwipeRefreshLayout.isRefreshing())
        {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void createScope(ShareType shareType, ScopeCategory scopeCategory, String title, String description)
    {
        // Execute Async task
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            new CreateScopeTask(shareType, scopeCategory, title, description).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            new CreateScopeTask(shareType, scopeCategory, title, description).execute();
        }
    }


    /**
     * Does nothing when pat is null. Otherwise results arrive later in
     * onGetScopesAsyncTaskFinished with this activity as the callback.
     */
    private void onLoadMoreItems(PantoAsyncTasks.MeGetScopeParam pantoParms)
    {
        if (pat != null)
        {
            pat.getScopes(this, pantoParms);
        }
    }

    /**
     * Keeps only the scopes whose share type matches the requested one. The public branch also
     * merges in local drafts and sorts everything newest first before adding to the adapter.
     */
    private void addItemsToScopeGrid(List<Scope> scopeItems, ShareType shareType)
    {
        if (scopeItems != null)
        {

            if (shareType == ShareType.PUBLIC)
            {
                List<Scope> entries = new ArrayList<>();
                for(Scope scope: scopeItems){
                    if(scope.getShareType().equals(ShareType.PUBLIC)){
                        entries.add(scope);
                    }
                }
                // Reads this user's local draft rows and turns each into a Scope with contentType
                // "draft". The cursor is closed in finally even if reading a row throws.
                Cursor mCursor = DbManager.getInstance(MeActivity.this).getInfoList(mUserId);
                try {
                while (mCursor.moveToNext()) {
                    Scope tempScope = new Scope();
                    tempScope.setId(mCursor.getLong(0));
                    tempScope.contentType = "draft";
                    String title = mCursor.getString(mCursor.getColumnIndex("cover_path"));
                    if(TextUtils.isEmpty(title)){title = MeActivity.this.getString(R.string.my_draft);}
                    tempScope.setCaption(title);
                    UserItem userItem = new UserItem();
                    // The owner name comes from mScopeUser, so it must already be set when a
                    // public page with drafts is added.
                    userItem.setName(mScopeUser.getName());
                    tempScope.setCoverImage(mCursor.getString(mCursor.getColumnIndex("title")));
                    tempScope.setOwner(userItem);
                    tempScope.setCreationTime(new Date(mCursor.getLong(mCursor.getColumnIndex("create_time"))));
                    entries.add(tempScope);
                }
                } finally {
                    mCursor.close();
                }
                // Sorts in descending creation time by comparing the values rather than
                // subtracting longs. For example, times 100, 300 and 200 come out as 300, 200,
                // 100; equal times return 0.
                Collections.sort(entries,new Comparator<Scope>() {
                    @Override
                    public int compare (Scope lhs, Scope rhs){
                        return lhs.getCreationTime().getTime() > rhs.getCreationTime().getTime() ? -1 : (lhs.getCreationTime().getTime() < rhs.getCreationTime().getTime()) ? 1 : 0;
                    }
                });
                mPublicScopeAdapter.addEntries(entries);
                // The tab label shows the adapter's total count after adding, e.g. the own-profile
                // label followed by " 12".
                scopeTab.getTabAt(0).setText(getString(isOwn ? R.string.mine_scopes : R.string.other_scopes)+" "+mPublicScopeAdapter.getCount());
                mUserPublicScopeCount.setText(String.valueOf(mPublicScopeAdapter.getCount()));
            }
            else if (shareType == ShareType.PRIVATE)
            {
                List<Scope> entries = new ArrayList<>();
                for(Scope scope: scopeItems){
                    if(scope.getShareType().equals(ShareType.PRIVATE)){
                        entries.add(scope);
                    }
                }
                mPrivateScopeAdapter.addEntries(entries);
                // The private count is shown in parentheses, e.g. "(3)", taken from the adapter
                // total after adding.
                mUserPrivateScopeCount.setText("(" + mPrivateScopeAdapter.getCount() + ")");
            }
        }
    }

    private void addNewItemToScopeGrid(Scope scopeItem)
    {
    }



    public void favoriteScope(long scopeId, boolean favorite)
    {
        // Execute Async task
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            // Runs FavoriteScopeTask with the same executor choice as the other task launchers.
            new FavoriteScopeTask(scopeId, favorite).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            new FavoriteScopeTask(scopeId, favorite).execute();
        }
    }

    private class FavoriteScopeTask extends AsyncTask<Void, Void, Object>
    {
        long scopeId;
        boolean favorite = false;

        FavoriteScopeTask(long scopeId, boolean favorite)
        {
            this.scopeId = scopeId;
            this.favorite = favorite;
        }

        @Override
        protected void onPreExecute()
        {

            // Updates the favorite count on the UI thread before the request runs, clamped at 0:
            // unfavoriting with a count of 0 gives -1, which is stored and shown as 0.
            if (mScopeUser != null) {
                int count = mScopeUser.getFavoritedScopeCount();
                if(favorite)count++;
                else count--;
                if(count <= 0){count = 0;}
                mUserFavoriteCount.setText(ScopeUtils.countToString(count));
                mScopeUser.setFavoritedScopeCount(count);
            }
        }

        @Override
        protected Object doInBackground(Void... params)
        {
            Object result = null;
            try
            {
                // Calls addFavoriteScope or removeFavoriteScope depending on the flag. Any
                // exception is logged and the result stays null.
                if(favorite){
                    result = pantoOperations.addFavoriteScope(scopeId);
                }else{
                    result = pantoOperations.removeFavoriteScope(scopeId);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object result)
        {

        }


    }

    private class CreateScopeTask extends AsyncTask<Void, Void, Long>
    {
        ShareType shareType;
        ScopeCategory scopeCategory;
        String title;
        String description;

        CreateScopeTask(ShareType shareType, ScopeCategory scopeCategory, String title, String description)
        {
            this.shareType = shareType;
            this.scopeCategory = scopeCategory;
            this.title = title;
            this.description = description;
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Long doInBackground(Void... params)
        {
            Long result = null;
            return result;
        }

        @Override
        protected void onPostExecute(Long scopeId)
        {
            // The task's result is applied only when its share type matches the one currently
            // selected.
            if (scopeId != null && getCurrentShareType().equals(shareType))
            {
            }
        }
    }

    /**
     * Sends a follow or unfollow request for userId on a background thread. The UI has already
     * been updated by followClicked before this runs.
     */
    private class FollowUserTask extends AsyncTask<Void, Void, Boolean>
    {
        private long userId;
        private boolean isFollowing;

        FollowUserTask(long userId, boolean isFollowing)
        {
            this.userId = userId;
            this.isFollowing = isFollowing;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Boolean result = null;
            try
            {
                // isFollowing chooses follow or unfollow. An exception is logged and leaves the
                // result null.
                if (isFollowing)
                {
                    result = pantoOperations.follow(userId);
                }
                else
                {
                    result = pantoOperations.unfollow(userId);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result != null && result.equals(true))
            {

            }
        }
    }

    private ShareType getCurrentShareType()
    {
        return mCurrentShareType;
    }

    private void openUserSettings()
    {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), ScopeUserSettingsActivity.class);
        // Passes the shown user's id, which the settings menu only offers on the user's own
        // profile.
        intent.putExtra("UserId", mUserId);
        startActivity(intent);
    }

    /**
     * Loads the URL into the profile avatar view and the toolbar avatar. Does nothing if
     * mImageLoader is null, and swallows any exception from the loader.
     */
    private void displayAvatar(String url)
    {
        try
        {
            if (mImageLoader != null)
            {
                // Show the avatar and use a blurred copy of it as the header background
                mImageLoader.displayImage(url, mUserAvatar, mDisplayOptionsAvatar, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String ImageUrl, View view, Bitmap loadedImage) {
                        try {
                            mUserUpperHolderBackground.setImageBitmap(ScopeUtils.blurBitmap(ScopeImageUtils.scaleCenterCrop(loadedImage, mUserUpperHolderBackground.getWidth(), mUserUpperHolderBackground.getHeight())));
                        } catch (Exception ex) {

                        }
                    }
                });

                mImageLoader.displayImage(url, mUserToolbarAvarar, mDisplayOptionsAvatar);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * value is a delta such as +1 or -1 added to the stored count. The stored sum is not clamped;
     * only the header display clamps negatives to 0. Requires mScopeUser to be set.
     */
    public void updateFavoriteScopeCount(int value)
    {
        mScopeUser.setFavoritedScopeCount(mScopeUser.getFavoritedScopeCount() + value);
        updateUserScopeInfo(mScopeUser);
    }

    /**
     * Opens MeOthersActivity only for a user other than the one shown here; the same id does
     * nothing.
     */
    protected void startMeActivity(long userId,String mediaUrl){
        Intent meActivity = new Intent();
        if(userId != mUserId)
        {
            meActivity.setClass(getBaseContext(), MeOthersActivity.class);
            meActivity.putExtra("UserId", userId);
            meActivity.putExtra("MediaUrl", mediaUrl);
            startActivity(meActivity);
        }
    }




    /**
     * Tracks how far the toolbar has been scrolled away, within 0 to mToolbarHeight (50), and
     * reports it to subclasses through onMoved on each scroll event.
     */
    public abstract class HidingScrollListener implements NestedScrollView.OnScrollChangeListener
    {
        private int mToolbarOffset = 0;
        private int mToolbarHeight = 50;

        public HidingScrollListener(Context context)
        {
        }

        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
        {
            // The offset is clamped and reported before this event's delta is added, so onMoved
            // sees values only within 0 to 50. For example, an offset of 45 plus dy 10 gives 55,
            // which the next event clips to 50 before reporting.
            clipToolbarOffset();
            onMoved(mToolbarOffset);

            int dy = scrollY - oldScrollY;

            // The delta is added only while moving toward the opposite limit: downward while below
            // the height, upward while above 0.
            if ((mToolbarOffset < mToolbarHeight && dy > 0) || (mToolbarOffset > 0 && dy < 0))
            {
                mToolbarOffset += dy;
            }
        }

        private void clipToolbarOffset()
        {
            if (mToolbarOffset > mToolbarHeight)
            {
                mToolbarOffset = mToolbarHeight;
            } else if (mToolbarOffset < 0)
            {
                mToolbarOffset = 0;
            }
        }

        /**
         * Receives the clamped offset in pixels-scrolled units. Subclasses use it to move or hide
         * their view.
         */
        public abstract void onMoved(int distance);
    }


    /**
     * Async task to get the favorite scopes 
     */
    private class GetFavoriteScopesTask extends AsyncTask<Void, Void, List<Scope>>
    {
        /**
         * Page number, page size and whether the adapter should be cleared before this page's
         * items are added.
         */
        int pageNo;
        int pageSize;
        boolean needClean;

        GetFavoriteScopesTask(int pageNo, int pageSize, boolean needClean)
        {
            this.pageNo = pageNo;
            this.pageSize = pageSize;
            this.needClean = needClean;
        }

        @Override
        protected List<Scope> doInBackground(Void... params)
        {
            List<Scope> result = null;
            try
            {
                // Fetches one page of the shown user's favorites. An exception is logged and
                // leaves the result null.
                result = pantoOperations.getUserFavoriteScopes(mUserId, pageNo, pageSize);
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Scope> result)
        {
            // A null result leaves the list and tab label untouched, but the spinner is still
            // stopped below.
            if (result != null)
            {
                if(needClean){
                    mFavoriteScopeAdapter.clear();
                    // For a cleaned load, the tab shows the page size, or no number at all when
                    // the page is empty.
                    if(result.size()==0){
                        scopeTab.getTabAt(1).setText(getString(isOwn ? R.string.mine_collection : R.string.other_collection));
                    }else{
                        scopeTab.getTabAt(1).setText(getString(isOwn ? R.string.mine_collection : R.string.other_collection)+" "+result.size());
                    }
                }else{
                    // For an appended page, the label is the count before adding plus the new
                    // items, e.g. 12 + 5 shows 17.
                    scopeTab.getTabAt(1).setText(getString(isOwn ? R.string.mine_collection : R.string.other_collection)+" "+(mFavoriteScopeAdapter.getCount()+result.size()));
                }
                addItemsToScopeList(result);
            }
            onRefreshComplete();
        }
    }


    // favorite/unfavorite a scope for the current logged-in user
    @Override
    public void addFavoriteScope(long scopeId)
    {
        // Delegates to pat with this activity as the callback. Does nothing when pat is null.
        if (pat != null)
        {
            pat.addFavoriteScope(this, scopeId);
        }

    }


    @Override
    public void removeFavoriteScope(long scopeId)
    {

        if (pat != null)
        {
            // Same delegation for removal; the result comes back in
            // onRemoveFavoriteScopeAsyncTaskFinished.
            pat.removeFavoriteScope(this, scopeId);
        }

    }

    // delete the scope in sqlite
    private void deleteScopeInSqlite(long scopeId){
        // Each call opens its own DatabaseHelper and closes it in finally, so the connection is
        // released even if the delete throws.
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        try
        {
            db.deleteData("scope", scopeId);
        }
        finally
        {
            if (db != null)
            {
                db.closeDB();
            }
        }
    }

    // update the scope in sqlite
    private void updateScopeInSqlite(Scope scopeNew){
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        try
        {
            // Updates the stored row for scopeNew through a fresh helper that is closed in
            // finally.
            db.updateScope(scopeNew);
        }
        finally
        {
            if (db != null)
            {
                db.closeDB();
            }
        }
    }

    // insert the scope in sqlite
    private void insertScopeInSqlite(Scope scope){
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        try
        {
            // Inserts the scope through a fresh helper that is closed in finally, whether or not
            // the insert throws.
            db.insertScope(scope);
        }
        finally
        {
            if (db != null)
            {
                db.closeDB();
            }
        }
    }
}
