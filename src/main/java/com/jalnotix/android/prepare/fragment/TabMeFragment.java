/*
 * Shows a user's profile screen: a header with avatar, blurred background, name, description and
 * follow counts, above two tabbed lists of scopes, one of public scopes and one of favorites.
 * onCreate finds the server connection and decides whether the profile belongs to the signed-in
 * user, and onCreateView wires the views and starts the first page of both lists. Public pages
 * come back through pat.getScopes into mGetScopeCallback, which also refreshes the header, while
 * favorites come back through GetFavoriteScopesTask. Pull-to-refresh reloads only the visible tab,
 * and results of launched activities are routed by request code in onActivityResult to patch lists
 * and counts.
 */
package com.jalnotix.android.prepare.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.me.MeScopeRecyclerViewAdapter;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.activity.settings.ScopeUserEditProfileChoosePhotoActivity;
import com.jalnotix.android.activity.settings.ScopeUserEditProfileNameActivity;
import com.jalnotix.android.activity.settings.ScopeUserSettingsActivity;
import com.jalnotix.android.activity.user.UserFollowersActivity;
import com.jalnotix.android.activity.user.UserFollowingActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoGetScopesAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoGetUserAsyncTaskCallback;
import com.jalnotix.android.camera.CameraFragmentActivity;
import com.jalnotix.android.customview.RecyclerView.EndlessRecyclerOnScrollListener;
import com.jalnotix.android.db.DbManager;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.activity.PictureTextEditFragmentActivity;
import com.jalnotix.android.prepare.adapter.PagerViewAdapter;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.client.dto.UserScopes;
import com.jalnotix.shared.dto.Role;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeUser;
import com.jalnotix.shared.dto.ShareType;
import com.jalnotix.shared.dto.User;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TabMeFragment extends Fragment implements View.OnClickListener {

    /**
     * Hosting activity captured in onCreate; used to build dialogs, intents, adapters and loaders,
     * so it must be set before onCreateView runs.
     */
    private Context mContext;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private ProgressDialog mProgressDialog;
    /**
     * Stays null when initPantoOperation fails; each call made through it is guarded by a null
     * check, so without a connection the public list and header are simply not loaded.
     */
    private PantoAsyncTasks pat;
    private ScopeUserSharedPreference mScopeUserSharedPreference;
    /**
     * Used directly by FollowUserTask and GetFavoriteScopesTask on background threads; their
     * exceptions are caught and turned into a null result.
     */
    private PantoOperations pantoOperations;
    /**
     * Both endless-scroll listeners are kept as fields so initiateRefresh can reset them to page 0
     * before reloading a tab.
     */
    private EndlessRecyclerOnScrollListener mFavoriteScrollListener;
    private EndlessRecyclerOnScrollListener mScopeScrollListener;

    /**
     * Holds -1 only until onCreate finishes; after that it is either the id passed in the "UserId"
     * argument or the signed-in user's id from the shared preference.
     */
    private long mUserId = -1;
    /**
     * Also chooses the tab labels, the empty-description placeholder, and whether the avatar,
     * description and settings controls are active.
     */
    private boolean isOwn = true;//current use is host,isOwn is false means watcher watch other people top view
    /**
     * Null until a scopes response carries a user, so a description tap and the count patches in
     * onActivityResult do nothing before the first response.
     */
    private ScopeUser mScopeUser;
    /**
     * Filled only on another user's profile, by the getUser callback; followClicked does nothing
     * while it is null.
     */
    private User mPageUser;//watcher page

    /**
     * Page sizes sent with each request: 12 items per favorites page and 50 per public page.
     */
    private int mFavoriteSize = 12;
    private int mScopeSize = 50;
    private int padding_5dp;

    /**
     * Index 0 of the pager shows the public adapter and index 1 the favorites adapter, and both
     * share mItemClickListener.
     */
    private MeScopeRecyclerViewAdapter mPublicRecyclerAdapter;
    private MeScopeRecyclerViewAdapter mFavoriteRecyclerAdapter;

    //top view element
    private LinearLayout mLinearLayoutFollowHandler;
    private ImageView mAvatarView;
    private ImageView mBackgroundView;
    private TextView mUserNameView;
    private TextView mFollowHandlerView;
    private TextView mFollowerCountTv;
    private TextView mFollowingCountTv;
    private TextView mDescriptionTv;
    /**
     * Visible only when the loaded user's role is REPORTER.
     */
    private View mFlagMarkView;
    private View mBackView;
    private ImageView noFollow;
    private SwipeRefreshLayout mRefreshLayout;

    //toolbar
    private Toolbar mToolbar;
    private TextView mToolTitleView;
    private ImageView mToolAvatarView;

    /**
     * Placeholder views for each tab, toggled by whether that tab's adapter holds any entries.
     */
    private View emptyReleaseView;
    private View emptyFavoriteView;

    //inner element
    private ViewPager contentTabVp;
    private TabLayout scopeTab;

    //activity request code
    private final int Request_edit_description = 111;
    private ImageView otherBack;
    /**
     * Passed as the last constructor argument of the favorites adapter, while the public adapter
     * gets null there.
     */
    private String Liked = "LIKED";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mProgressDialog = new ProgressDialog(mContext);

        // The dialog is closed in mGetScopeCallback when the first scopes response arrives, or
        // right after initPantoOperation when no connection is available.
        mProgressDialog.show();

        mInflater = LayoutInflater.from(mContext);

        padding_5dp = (int) (5 * getResources().getDisplayMetrics().density);

        // The singleton must be initialized with a context before getUserId is read further down
        // in this method.
        mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
        if (!ScopeUserSharedPreference.isInitialized()) {
            mScopeUserSharedPreference.init(mContext);
        }

        //init image loader and pantoOperation
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
        // On failure pat stays null and no scopes callback will ever arrive, which is why the
        // progress dialog is dismissed right away in that case.
        initPantoOperation();
        if (null == pat)
            mProgressDialog.dismiss();

        //watcher
        if (null != getArguments()) {
            // A missing argument or -1 means the signed-in user's own page. For example, with
            // signed-in id 42, an argument of 42 gives isOwn true and 57 gives false.
            mUserId = getArguments().getLong("UserId", -1);
            if (-1 != mUserId) {
                isOwn = mUserId == mScopeUserSharedPreference.getUserId();
            } else {
                isOwn = true;
                mUserId = mScopeUserSharedPreference.getUserId();
            }
        } else {
            isOwn = true;
            mUserId = mScopeUserSharedPreference.getUserId();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each view reference below is looked up once and kept in a field, because the callbacks
        // and listeners update these views later.
        View mView = inflater.inflate(R.layout.fragment_tab_me_layout, null);
        mFlagMarkView = mView.findViewById(R.id.iv_flag_reporter);
        mDescriptionTv = (TextView) mView.findViewById(R.id.tv_description);
        mFollowHandlerView = (TextView) mView.findViewById(R.id.tv_follow_handler);
        mLinearLayoutFollowHandler = (LinearLayout) mView.findViewById(R.id.ll_follow_handler);
        noFollow = (ImageView) mView.findViewById(R.id.iv_no_follow);
        // The follow container and its text both lead to followClicked through the shared onClick
        // switch.
        mLinearLayoutFollowHandler.setOnClickListener(this);
        mFollowHandlerView.setOnClickListener(this);

        //back
        mBackView = mView.findViewById(R.id.iv_back);
        mBackView.setOnClickListener(this);

        mBackgroundView = (ImageView) mView.findViewById(R.id.iv_background);
        mAvatarView = (ImageView) mView.findViewById(R.id.iv_avatar);
        mUserNameView = (TextView) mView.findViewById(R.id.tv_user_name);
        mFollowerCountTv = (TextView) mView.findViewById(R.id.tv_follower_count);
        mFollowingCountTv = (TextView) mView.findViewById(R.id.tv_following_count);
        mRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.layout_refresh);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);
        //follower
        mView.findViewById(R.id.ll_follower).setOnClickListener(this);
        //following
        mView.findViewById(R.id.ll_following).setOnClickListener(this);


        mToolAvatarView = (ImageView) mView.findViewById(R.id.me_toolbar_avatar);
        mToolTitleView = (TextView) mView.findViewById(R.id.me_toolbar_title);
        mToolbar = (Toolbar) mView.findViewById(R.id.layout_toolbar);
        View settingToolbarView = mView.findViewById(R.id.iv_toolbar_settings);
        otherBack = (ImageView) mView.findViewById(R.id.iv_other_back);
        // Finishes the host activity, the same effect as the iv_back case in onClick.
        otherBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        settingToolbarView.setOnClickListener(this);
        View settingView = mView.findViewById(R.id.iv_settings);
        settingView.setOnClickListener(this);

        // Drives the toolbar fade handled by mOffSetChangeListener as the header collapses.
        AppBarLayout mAppBarLayout = (AppBarLayout) mView.findViewById(R.id.layout_appbar);
        mAppBarLayout.addOnOffsetChangedListener(mOffSetChangeListener);

        //other people page
        if (!isOwn) {
            // On another user's page the user is fetched to learn the follow state, and the follow
            // control is made visible only once a non-null user arrives.
            if (null != pat)
                pat.getUser(new PantoGetUserAsyncTaskCallback() {
                    @Override
                    public void onGetUserAsyncTaskFinished(User user) {
                        if (null != user) {
                            mPageUser = user;
                            mLinearLayoutFollowHandler.setVisibility(View.VISIBLE);
                            // A followed user gets the followed text and colour with the
                            // unfollowed-shape background; otherwise the follow text is shown in
                            // the theme colour with the connection background. followClicked later
                            // flips the same three properties.
                            mFollowHandlerView.setText(user.isFollowed() ?
                                    getString(R.string.me_other_activity_followed) : getString(R.string.me_other_activity_follow));
                            if (user.isFollowed()) {
                                mFollowHandlerView.setTextColor(getResources().getColor(R.color.followed));
                                mLinearLayoutFollowHandler.setBackgroundResource
                                        (R.drawable.shap_other_center_unfollowed);
                            } else {
                                mFollowHandlerView.setTextColor(getResources().getColor(R.color.main_theme));
                                mLinearLayoutFollowHandler.setBackgroundResource
                                        (R.drawable.shape_other_center_connection);
                            }
                        }
                    }
                }, mContext, mUserId);
            // Settings entries are hidden on another user's page, so the settings cases in onClick
            // fire only on one's own page.
            settingToolbarView.setVisibility(View.GONE);
            settingView.setVisibility(View.GONE);
        } else {
            //current user
            mAvatarView.setOnClickListener(this);
            // Avatar and description taps are wired only on one's own page, so the iv_avatar and
            // tv_description cases in onClick cannot fire for other users.
            mDescriptionTv.setOnClickListener(this);

        }

        //release scope list
        View releaseView = mInflater.inflate(R.layout.layout_me_favorite, null);
        // The same layout is inflated twice, once for each tab, so each page has its own empty
        // view, message and recycler. Only the public page's message text is overridden here.
        emptyReleaseView = releaseView.findViewById(R.id.view_empty);
        TextView msg = (TextView) releaseView.findViewById(R.id.tv_msg);
        msg.setText(R.string.other_no_release);
        RecyclerView mPublicRecyclerView = (RecyclerView) releaseView.findViewById(R.id.view_recycler);
        mPublicRecyclerAdapter = new MeScopeRecyclerViewAdapter(mContext, null, true, false, null);
        mPublicRecyclerAdapter.setItemClickListener(mItemClickListener);
        LinearLayoutManager mPublicLayoutManager = new LinearLayoutManager(mContext);
        mPublicRecyclerView.setLayoutManager(mPublicLayoutManager);
        mPublicRecyclerView.setAdapter(mPublicRecyclerAdapter);
        //scroll listener
        mScopeScrollListener = new EndlessRecyclerOnScrollListener(mPublicLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                // The listener supplies current_page, and the request asks for that page of
                // mUserId's public scopes at 50 per page; the response arrives in
                // mGetScopeCallback, which appends it because the page is not 0.
                if (null != pat)
                    pat.getScopes(mGetScopeCallback, new PantoAsyncTasks
                            .MeGetScopeParam(mContext, mUserId, ShareType.PUBLIC, current_page, mScopeSize, true));
            }
        };
        mPublicRecyclerView.addOnScrollListener(mScopeScrollListener);


        //collection scope list
        View favoriteView = mInflater.inflate(R.layout.layout_me_favorite, null);
        emptyFavoriteView = favoriteView.findViewById(R.id.view_empty);
        RecyclerView mFavoriteScopeRecyclerView = (RecyclerView) favoriteView.findViewById(R.id.view_recycler);
        mFavoriteRecyclerAdapter = new MeScopeRecyclerViewAdapter(mContext, null, true, false, Liked);
        LinearLayoutManager mFavoriteLayoutManager = new LinearLayoutManager(mContext);
        mFavoriteScopeRecyclerView.setLayoutManager(mFavoriteLayoutManager);
        mFavoriteScopeRecyclerView.setAdapter(mFavoriteRecyclerAdapter);
        mFavoriteRecyclerAdapter.setItemClickListener(mItemClickListener);
        //scroll listener
        mFavoriteScrollListener = new EndlessRecyclerOnScrollListener(mFavoriteLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                // needClean is false so the next favorites page is appended to what the adapter
                // already holds.
                getFavoriteScopes(current_page, mFavoriteSize, false);
            }
        };
        mFavoriteScopeRecyclerView.addOnScrollListener(mFavoriteScrollListener);

        //tab content
        contentTabVp = (ViewPager) mView.findViewById(R.id.vp_content);
        ArrayList<View> dataList = new ArrayList<>();
        dataList.add(releaseView);
        dataList.add(favoriteView);
        contentTabVp.setAdapter(new PagerViewAdapter(dataList));
        scopeTab = (TabLayout) mView.findViewById(R.id.ll_tab);
        scopeTab.setupWithViewPager(contentTabVp);
        scopeTab.getTabAt(0).setText(getString(isOwn ? R.string.mine_scopes : R.string.other_scopes));
        scopeTab.getTabAt(1).setText(getString(isOwn ? R.string.mine_collection : R.string.other_collection));

        //load data,favorite first ,scope last
        getFavoriteScopes(0, mFavoriteSize, false);
        // Both lists start at page 0. Favorites are requested without cleaning because the adapter
        // is still empty, and the public response for page 0 clears its own adapter in
        // mGetScopeCallback.
        if (null != pat)
            pat.getScopes(mGetScopeCallback,
                    new PantoAsyncTasks.MeGetScopeParam(mContext, mUserId, ShareType.PUBLIC, 0, mScopeSize, true));

        return mView;
    }

    /**
     * Looks up the primary connection's API and wraps it. Any exception is printed and swallowed,
     * which leaves pat null, and callers treat that as having no connection.
     */
    private void initPantoOperation() {
        try {
            pantoOperations = MainApplication.getContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(pantoOperations);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Single click handler for the header, toolbar and follow controls, dispatched on view id;
     * avatar and follow cases open bottom dialogs, and the others launch activities.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                getActivity().finish();
                break;
            case R.id.tv_description:
                // Needs the loaded mScopeUser; a minimal User with only id, name and signature is
                // passed, and the edited text comes back under Request_edit_description as
                // "UserSign".
                if (null == mScopeUser)
                    break;
                Intent intent = new Intent(mContext, ScopeUserEditProfileNameActivity.class);
                User mUser = new User();
                mUser.setId(mScopeUser.getId());
                mUser.setName(mScopeUser.getName());
                mUser.setSignature(mScopeUser.getSignature());
                intent.putExtra("User", mUser);
                intent.putExtra("isFromSign", true);
                startActivityForResult(intent, Request_edit_description);
                break;
            // Both follow lists are opened with request code 150, and their results adjust the
            // header counts in onActivityResult.
            case R.id.ll_following:
                Intent mFollowingIntent = new Intent(mContext, UserFollowingActivity.class);
                mFollowingIntent.putExtra("UserId", mUserId);
                startActivityForResult(mFollowingIntent, 150);
                break;
            case R.id.ll_follower:
                Intent mFollowerIntent = new Intent(mContext, UserFollowersActivity.class);
                mFollowerIntent.putExtra("UserId", mUserId);
                startActivityForResult(mFollowerIntent, 150);
                break;
            // Bottom sheet with camera, camera roll and cancel actions; both picking paths use
            // request code 140, whose result updates the avatar view.
            case R.id.iv_avatar: {
                Dialog dialog = new Dialog(mContext, R.style.DialogSlideAnimation);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View dialogView = mInflater.inflate(R.layout.dialog_me_change_avatar, null);
                TextView camera = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
                TextView cameraRoll = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action1);
                TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
                dialog.setContentView(dialogView);
                dialog.setCanceledOnTouchOutside(true);

                camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, CameraFragmentActivity.class);
                        intent.putExtra("TakePhotoForAvatar", true);
                        startActivityForResult(intent, 140);
                        dialog.dismiss();

                    }
                });

                cameraRoll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        User user = new User();
                        user.setId(mUserId);
                        Intent intent = new Intent(mContext, ScopeUserEditProfileChoosePhotoActivity.class);
                        intent.putExtra("User", user);
                        startActivityForResult(intent, 140);
                        dialog.dismiss();

                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // The dialog is stretched to full width and pinned to the bottom centre, and its
                // window background is made transparent so only the inflated layout is drawn.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                dialog.show();
                dialog.getWindow().setAttributes(lp);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
            break;
            case R.id.ll_follow_handler:
            case R.id.tv_follow_handler:
                followClicked();
                break;

            // Settings opens with the page's user id and no result is expected back.
            case R.id.iv_settings:
            case R.id.iv_toolbar_settings:
                Intent mSettingIntent = new Intent(mContext, ScopeUserSettingsActivity.class);
                mSettingIntent.putExtra("UserId", mUserId);
                startActivity(mSettingIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Expects the clicked view's tag to hold a Scope, and a null tag is ignored. Both branches use
     * request code 10, whose result is handled in onActivityResult.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Scope scopeItem = (Scope) v.getTag();
            if (null != scopeItem) {
                // Drafts are the local entries built in addItemsToScopeGrid; they reopen in the
                // editor by their database row id passed as "cursor_id", while server scopes open
                // in ScopeMineActivity with the scope and its id, caption and description.
                if ("draft".equals(scopeItem.contentType)) {
                    Intent mIntent = new Intent(mContext, PictureTextEditFragmentActivity.class);
                    mIntent.putExtra("cursor_id", scopeItem.getId());
                    startActivityForResult(mIntent, 10);
                } else {
                    Intent intent = new Intent(mContext, ScopeMineActivity.class);
                    intent.putExtra("Scope", scopeItem);
                    intent.putExtra("ScopeId", scopeItem.getId());
                    intent.putExtra("ScopeName", scopeItem.getCaption());
                    intent.putExtra("ScopeDescription", scopeItem.getDescription());
                    startActivityForResult(intent, 10);
                }
            }
        }
    };

    /**
     * Reloads only the visible tab, at page 0, after resetting that tab's endless-scroll state so
     * later scrolling continues from the first page again.
     */
    private void initiateRefresh() {
        // Public tab: its page-0 response clears the adapter in mGetScopeCallback. Favorites tab:
        // needClean true makes the task clear the adapter, but only when a non-null result
        // arrives.
        if (0 == contentTabVp.getCurrentItem()) {
            if (null != mScopeScrollListener)
                mScopeScrollListener.reset(0, true, true);
            if (null != pat)
                pat.getScopes(mGetScopeCallback,
                        new PantoAsyncTasks.MeGetScopeParam(mContext, mUserId, ShareType.PUBLIC, 0, mScopeSize, true));
        } else {
            if (null != mFavoriteScrollListener)
                mFavoriteScrollListener.reset(0, true, true);
            getFavoriteScopes(0, mFavoriteSize, true);
        }
    }

    /**
     * A null user leaves the header unchanged. Otherwise the user is stored and every header field
     * is redrawn from it, so callers can patch a count on mScopeUser and call this again.
     */
    private void updateUserScopeInfo(ScopeUser scopeUser) {
        if (null != scopeUser) {
            mScopeUser = scopeUser;
            // An empty signature shows a prompt to add one on one's own page, and a no-description
            // text on another user's page.
            if (TextUtils.isEmpty(mScopeUser.getSignature())) {
                if (isOwn)
                    mDescriptionTv.setText(R.string.add_description);
                else
                    mDescriptionTv.setText(R.string.usernodescription);
            } else mDescriptionTv.setText(mScopeUser.getSignature());
            mFlagMarkView.setVisibility(mScopeUser.getRole() == Role.REPORTER ? View.VISIBLE : View.GONE);
            displayAvatar(mScopeUser.getAvatar());
            // Counts pass through ScopeUtils.countToString before display, and the name fills both
            // the header and the collapsed toolbar title.
            mFollowingCountTv.setText(ScopeUtils.countToString(scopeUser.getFollowingCount()));
            mFollowerCountTv.setText(ScopeUtils.countToString(scopeUser.getFollowerCount()));
            mUserNameView.setText(scopeUser.getName());
            mToolTitleView.setText(scopeUser.getName());
        }

    }

    /**
     * An empty or null URL leaves every image as it was. Any exception from the loader is printed
     * and ignored.
     */
    private void displayAvatar(String avatarUrl) {
        if (!TextUtils.isEmpty(avatarUrl)) {
            try {
                if (null != mImageLoader) {
                    // Once the avatar bitmap loads, the same bitmap is centre-cropped to the
                    // background view's current size and blurred to fill the header background.
                    mImageLoader.displayImage(avatarUrl, mAvatarView, null, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String ImageUrl, View view, Bitmap loadedImage) {
                            try {
                                mBackgroundView.setImageBitmap(
                                        ScopeUtils.blurBitmap(
                                                ScopeImageUtils.scaleCenterCrop(
                                                        loadedImage, mBackgroundView.getWidth(),
                                                        mBackgroundView.getHeight())));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // The toolbar avatar is loaded separately from the same URL.
                    mImageLoader.displayImage(avatarUrl, mToolAvatarView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called for every public page, first load, scroll or refresh alike. It also dismisses the
     * progress dialog opened in onCreate and stops the refresh spinner.
     */
    private PantoGetScopesAsyncTaskCallback mGetScopeCallback = new PantoGetScopesAsyncTaskCallback() {
        @Override
        public void onGetScopesAsyncTaskFinished(UserScopes userScopes, int pageNo, ShareType shareType, boolean isLiveData) {
            mProgressDialog.dismiss();
            if (null != mRefreshLayout && mRefreshLayout.isRefreshing())
                mRefreshLayout.setRefreshing(false);
            // On page 0 the list is emptied and the empty view shown for now; addItemsToScopeGrid
            // hides it again if the page or the local drafts bring any items.
            if (pageNo == 0) {
                mPublicRecyclerAdapter.clear();
                emptyReleaseView.setVisibility(View.VISIBLE);
            }
            // A null response leaves the list as cleared above. The header is refreshed only when
            // the response carries a user.
            if (null != userScopes) {
                if (null != userScopes.getUser()) {
                    mScopeUser = userScopes.getUser();
                    updateUserScopeInfo(mScopeUser);
                }
                if (null != userScopes.getScopes()) {
                    addItemsToScopeGrid(pageNo, userScopes.getScopes());
                }
            }
        }
    };

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            initiateRefresh();
        }
    };

    /**
     * The toolbar stays gone until the header is within 150 px of fully collapsed, then fades in.
     * For example, with a range of 400 an offset of -300 leaves 100, giving alpha 50/150 ≈ 0.33.
     * At -400 alpha is 1, and at -200 the toolbar is hidden.
     */
    private AppBarLayout.OnOffsetChangedListener mOffSetChangeListener = new AppBarLayout.OnOffsetChangedListener() {
        // Captured on the first offset callback and kept afterwards, so a later change in header
        // height is not picked up.
        int scrollRange = -1;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (scrollRange == -1) {
                scrollRange = appBarLayout.getTotalScrollRange();
            }
            // fade the toolbar in over the last 150px of the collapse
            if ((scrollRange + verticalOffset) < 150) {
                float alpha = (float) (150 - (scrollRange + verticalOffset)) / 150;
                mToolbar.setAlpha(alpha);
                mToolbar.setVisibility(View.VISIBLE);
            } else {
                mToolbar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Appends one page of public scopes to the first tab and updates its label with the adapter's
     * total count, so "label 7" means seven entries in all, drafts included.
     */
    private void addItemsToScopeGrid(int pageIndex, List<Scope> scopeItems) {
        if (null != scopeItems) {
            // Only scopes whose share type is PUBLIC are kept from the server batch.
            ArrayList<Scope> publicScopes = new ArrayList<>();
            for (Scope scope : scopeItems) {
                if (scope.getShareType().equals(ShareType.PUBLIC))
                    publicScopes.add(scope);
            }
            // On the first page only, the local drafts stored for mUserId are appended after the
            // server items, so drafts appear once per full reload, not once per page.
            if (pageIndex == 0) {
                Cursor mCursor = DbManager.getInstance(mContext).getInfoList(mUserId);
                try {
                // Each row becomes a Scope marked "draft" with its id from column 0, a my_draft
                // caption when the stored text is empty, the current user's name as owner, and its
                // creation time from create_time.
                while (mCursor.moveToNext()) {
                    Scope tempScope = new Scope();
                    tempScope.setId(mCursor.getLong(0));
                    tempScope.contentType = "draft";
                    String title = mCursor.getString(mCursor.getColumnIndex("cover_path"));
                    if (TextUtils.isEmpty(title)) {
                        title = getString(R.string.my_draft);
                    }
                    tempScope.setCaption(title);
                    UserItem userItem = new UserItem();
                    userItem.setName(mScopeUser.getName());
                    tempScope.setCoverImage(mCursor.getString(mCursor.getColumnIndex("title")));
                    tempScope.setOwner(userItem);
                    tempScope.setCreationTime(new Date(mCursor.getLong(mCursor.getColumnIndex("create_time"))));
                    publicScopes.add(tempScope);
                }
                } finally {
                    // Closing in finally releases the cursor even if building a draft throws.
                    mCursor.close();
                }
            }
            // The empty view is shown only when neither this batch nor earlier pages have items.
            if (publicScopes.size() > 0) {
                emptyReleaseView.setVisibility(View.GONE);
            } else if (mPublicRecyclerAdapter.getCount() == 0)
                emptyReleaseView.setVisibility(View.VISIBLE);
            mPublicRecyclerAdapter.addEntries(publicScopes);
            // The count is read after addEntries, so it includes all earlier pages and the drafts.
            scopeTab.getTabAt(0).setText(new StringBuilder().append(
                    getString(isOwn ? R.string.mine_scopes : R.string.other_scopes))
                    .append(" ").append(mPublicRecyclerAdapter.getCount()).toString());
        }
    }

    /**
     * Does nothing until the getUser callback has set mPageUser. The button and mPageUser change
     * at once, without waiting for the server's answer.
     */
    private void followClicked() {
        if (null != mPageUser) {
            // Unfollowing first asks for confirmation in a bottom dialog. Following happens
            // immediately in the else branch.
            if (mPageUser.isFollowed()) {
                Dialog dialog = new Dialog(mContext, R.style.DialogSlideAnimation);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                View dialogView = mInflater.inflate(R.layout.dialog_common_positive_negative, null);
                TextView delete = (TextView) dialogView.findViewById(R.id.dialog_common_postive_action);
                TextView cancel = (TextView) dialogView.findViewById(R.id.dialog_common_negative_action);
                delete.setText(getResources().getString(R.string.me_other_activity_following));
                dialog.setContentView(dialogView);
                dialog.setCanceledOnTouchOutside(true);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFollowHandlerView.setText(getString(R.string.me_other_activity_follow));
                        mFollowHandlerView.setTextColor(getResources().getColor(R.color.main_theme));
                        mLinearLayoutFollowHandler.setBackgroundResource(R.drawable.shape_other_center_connection);
                        // The local flag is flipped so the next tap takes the follow branch, then
                        // the unfollow request is sent for mUserId.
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
                //set view location
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // Same bottom-of-screen, full-width, transparent-background placement as the
                // avatar dialog in onClick.
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                dialog.show();
                dialog.getWindow().setAttributes(lp);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            } else {
                // The follow request is sent first, then the local flag and the button switch to
                // the followed look.
                followUser(mUserId, true);
                mPageUser.setFollowed(true);
                mFollowHandlerView.setText(getString(R.string.me_other_activity_followed));
                mFollowHandlerView.setTextColor(getResources().getColor(R.color.followed));
                mLinearLayoutFollowHandler.setBackgroundResource(R.drawable.shap_other_center_unfollowed);
            }
        }
    }

    /**
     * From Honeycomb on the task runs on the thread-pool executor, so it runs alongside other
     * AsyncTasks instead of waiting behind them on the default serial executor.
     */
    void followUser(long userId, boolean isFollow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new TabMeFragment.FollowUserTask(userId, isFollow).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new TabMeFragment.FollowUserTask(userId, isFollow).execute();
        }
    }

    /**
     * Sends one follow or unfollow call for a user id chosen at construction, and yields null when
     * the call throws.
     */
    private class FollowUserTask extends AsyncTask<Void, Void, Boolean> {
        private long userId;
        private boolean isFollowing;

        FollowUserTask(long userId, boolean isFollowing) {
            this.userId = userId;
            this.isFollowing = isFollowing;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = null;
            try {
                if (isFollowing)
                    result = pantoOperations.follow(userId);
                else
                    result = pantoOperations.unfollow(userId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (null != result) {
                if (result.equals(true)) {

                }
            }
        }
    }

    /**
     * Appends a favorites page when one is given, then shows the empty view only if the adapter's
     * total count is still zero.
     */
    private void addItemsToScopeList(List<Scope> scopes) {
        if (null != mFavoriteRecyclerAdapter && null != scopes)
            mFavoriteRecyclerAdapter.addEntries(scopes);
        if (mFavoriteRecyclerAdapter.getCount() == 0) {
            emptyFavoriteView.setVisibility(View.VISIBLE);
            mFavoriteRecyclerAdapter.notifyDataSetChanged();
        } else {
            emptyFavoriteView.setVisibility(View.GONE);
        }
    }


    /**
     * Same executor choice as followUser, so favorite loads can overlap the follow calls.
     */
    private void getFavoriteScopes(int pageNo, int pageSize, boolean needClean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetFavoriteScopesTask(pageNo, pageSize, needClean).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetFavoriteScopesTask(pageNo, pageSize, needClean).execute();
        }
    }

    /**
     * Loads one page of mUserId's favorite scopes off the main thread; needClean marks a refresh
     * that replaces the list instead of appending to it.
     */
    private class GetFavoriteScopesTask extends AsyncTask<Void, Void, List<Scope>> {
        int pageNo, pageSize;
        boolean needClean;

        public GetFavoriteScopesTask(int pageNo, int pageSize, boolean needClean) {
            this.pageNo = pageNo;
            this.pageSize = pageSize;
            this.needClean = needClean;
        }

        @Override
        protected List<Scope> doInBackground(Void... params) {
            List<Scope> userFavoriteScopes = null;
            try {
                // Reads mUserId when the task runs. Any exception is printed and yields a null
                // result.
                userFavoriteScopes = pantoOperations.getUserFavoriteScopes(mUserId, pageNo, pageSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return userFavoriteScopes;
        }


        @Override
        protected void onPostExecute(List<Scope> result) {
            // A null result leaves the list and the tab label untouched, but the refresh spinner
            // is still stopped below.
            if (null != result) {
                // On a refresh the label shows only this page's size, since the list is about to
                // hold just this page.
                if (needClean) {
                    mFavoriteRecyclerAdapter.clear();
                    scopeTab.getTabAt(1).setText(
                            new StringBuilder().append(getString(isOwn ? R.string.mine_collection : R.string.other_collection)).append(" ").append(result.size()).toString()
                    );
                } else {
                    // When appending, the label adds this page to what is already shown; for
                    // example, 12 entries plus a page of 12 gives "label 24".
                    scopeTab.getTabAt(1)
                            .setText(new StringBuilder().append(getString(isOwn ? R.string.mine_collection : R.string.other_collection))
                                    .append(" ").append(mFavoriteRecyclerAdapter.getCount() + result.size()).toString());
                }
                addItemsToScopeList(result);
            }
            // This runs for any result, so a failed favorites refresh does not leave the spinner
            // turning.
            if (null != mRefreshLayout && mRefreshLayout.isRefreshing())
                mRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Routes results by request code: 9 for a created scope, 10 for scopes opened from either
     * list, Request_edit_description for the signature, 140 for avatar changes, and 150 for the
     * follow lists. In each extra checked here, 0 marks success and -1 is the default when absent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A created scope is added to the public list only when "CreateScope" is 0 and a Scope
            // is attached.
            case 9://create scope callback
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getIntExtra("CreateScope", -1) == 0) {
                        Scope scope = (Scope) data.getSerializableExtra("Scope");
                        if (null != scope)
                            mPublicRecyclerAdapter.addNewEntry(scope);
                    }
                }
                break;
            case 10://update callback
                // A return while the favorites tab is showing reloads that tab through
                // initiateRefresh instead of patching entries.
                if (resultCode == Activity.RESULT_OK) {
                    //come from favorite list
                    if (contentTabVp.getCurrentItem() == 1) {
                        initiateRefresh();
                        break;
                    }
                    // Update and delete are checked independently, so a result carrying both flags
                    // updates the entry and then removes it by "ScopeId".
                    if (data.getIntExtra("UpdateScope", -1) == 0) {
                        Scope scope = (Scope) data.getSerializableExtra("Scope");
                        if (null != scope)
                            mPublicRecyclerAdapter.updateEntry(scope);
                    }
                    if (data.getIntExtra("DeleteScope", -1) == 0) {
                        long scopeId = data.getLongExtra("ScopeId", -1);
                        mPublicRecyclerAdapter.removeEntry(scopeId);
                    }
                }
                break;
            // No result-code check here: any non-empty "UserSign" replaces the description text.
            case Request_edit_description:
                if (null != data && !TextUtils.isEmpty(data.getStringExtra("UserSign")))
                    mDescriptionTv.setText(data.getStringExtra("UserSign"));
                break;
            // Only the main avatar view shows the new URL; the toolbar avatar and blurred
            // background are left as they were.
            case 140:
                if (resultCode == Activity.RESULT_OK) {
                    if (0 == data.getIntExtra("ScopeUserEditProfileActivityChangeAvatarResult", -1)) {
                        String newProfileUrl = data.getStringExtra("UserAvatar");
                        if (!TextUtils.isEmpty(newProfileUrl))
                            mImageLoader.displayImage(newProfileUrl, mAvatarView);
                    }
                }
                break;
            // Only the first flag found equal to 0 is applied, in the order favorites, followers,
            // following, photos. Its "StatCountChanged" delta is added to the stored count and the
            // header redrawn; for example, 10 followers with a delta of -1 shows 9.
            case 150:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing delta keeps 0, and a zero delta or a null mScopeUser skips the
                    // update.
                    int count = 0;
                    if (0 == data.getIntExtra("FavoriteCountUpdateResult", -1)) {
                        count = data.getIntExtra("StatCountChanged", count);
                        if (0 != count && null != mScopeUser) {
                            mScopeUser.setFavoritedScopeCount(mScopeUser.getFavoritedScopeCount() + count);
                            updateUserScopeInfo(mScopeUser);
                        }
                    } else if (0 == data.getIntExtra("FollowCountUpdateResult", -1)) {
                        count = data.getIntExtra("StatCountChanged", count);
                        if (0 != count && null != mScopeUser) {
                            mScopeUser.setFollowerCount((int) (mScopeUser.getFollowerCount() + count));
                            updateUserScopeInfo(mScopeUser);
                        }
                    } else if (0 == data.getIntExtra("FollowingCountUpdateResult", -1)) {
                        count = data.getIntExtra("StatCountChanged", count);
                        if (0 != count && null != mScopeUser) {
                            mScopeUser.setFollowingCount(mScopeUser.getFollowingCount() + count);
                            updateUserScopeInfo(mScopeUser);
                        }
                    } else if (0 == data.getIntExtra("PhotosCountUpdateResult", -1)) {
                        count = data.getIntExtra("StatCountChanged", count);
                        if (0 != count && null != mScopeUser) {
                            mScopeUser.setImageCount(mScopeUser.getImageCount() + count);
                            updateUserScopeInfo(mScopeUser);
                        }
                    }
                }
                break;
        }
    }
}
