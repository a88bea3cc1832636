/*
 * Shows a user's profile page and keeps it in step with the server. onCreate works out which user
 * to show: the "UserId" argument, or the signed-in user when that argument is absent or -1. It
 * then fetches that user through PantoAsyncTasks, and mGetUserAsyncTaskCallback fills the header,
 * follow counts, sign-in button and release/liked/draft counts from the returned User. The same
 * fetch runs again on pull-to-refresh and when a "DataUpdate" broadcast carries a true "Updated"
 * or "UpdatedScopeAndMixedNumber" extra. isSignIn is set by each fetch or by a successful sign-in
 * request, and it decides whether the sign-in button sends the request or opens the calendar
 * screen. The counts kept from the last fetch go to the list screen that each row opens.
 */
package com.jalnotix.android.prepare.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.blog.www.guideview.GuideBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.find.view.RoundImageView;
import com.jalnotix.android.activity.user.UserFollowersActivity;
import com.jalnotix.android.activity.user.UserFollowingActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoGetUserAsyncTaskCallback;
import com.jalnotix.android.db.DbManager;
import com.jalnotix.android.dialog.SignUpInfoDialog;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.activity.CalendarSignActivity;
import com.jalnotix.android.prepare.activity.FeedbackActivity;
import com.jalnotix.android.prepare.activity.MyselfScopeAndMixedActivity;
import com.jalnotix.android.prepare.activity.MyselfSettingActivity;
import com.jalnotix.android.prepare.activity.NotificationActivity;
import com.jalnotix.android.prepare.activity.ScopeUserInfoEditActivity;
import com.jalnotix.android.prepare.network.NetworkApi;
import com.jalnotix.android.prepare.utils.SimpleGuideComponent;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.User;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人主页
 */
public class MyselfFragment extends Fragment implements View.OnClickListener {

    private ImageView myselfInfoSetting;
    private ImageView myselfBackground;
    private ImageView myselfNotification;
    private RoundImageView myselfAvatar;
    private TextView myselfName;
    private LinearLayout following;
    private LinearLayout follower;
    private TextView followingNumber;//用户关注了多少人
    private TextView followerNumber;
    private TextView description;
    private RelativeLayout rlRelease;
    private TextView release;
    private RelativeLayout rlLiked;
    private TextView liked;
    private RelativeLayout rlDraft;
    private TextView draft;
    private RelativeLayout shared;
    private RelativeLayout feedBack;
    private RelativeLayout setting;
    private TextView signIn;
    private Context mContext;
    private PantoOperations pantoOperations;
    private ScopeUserSharedPreference mScopeUserSharedPreference;
    private PantoAsyncTasks pat;
    private long mUserId;
    /**
     * True when the page shows the signed-in user; getDataFromInternet then re-reads mUserId from
     * the preferences before every fetch instead of keeping the id from onCreate.
     */
    private boolean isOwn = false;
    private ImageLoader mImageLoader;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * 以下字段为判断是否已经签到，需要从服务器上获取用户信息
     * 然后根据todaySignScore字段来进行判断，如果已经签到，则将isSignIn赋值true,全局变量，发送签到信息时需要进行判断
     */
    private boolean isSignIn;
    /**
     * The only action the receiver is registered for; onReceive still checks it before each
     * refetch.
     */
    private String Action_Update = "DataUpdate";
    private BroadcastReceiver broadcastReceiver;
    /**
     * Scopes plus mixed items from the last fetch that had stats, e.g. 3 scopes and 2 mixed give
     * 5; sent as "MixNumber" when the release row is tapped, and 0 until such a fetch finishes.
     */
    private long releaseMixNumber;
    /**
     * Mixed bookmarks plus scope bookmarks from the last fetch, sent as "MixNumber" for the liked
     * row.
     */
    private long likedMixNumber;
    /**
     * Number of local draft rows for mUserId, counted from the database inside the fetch callback
     * rather than taken from the server.
     */
    private int draftMixNumber;
    private List<Scope> mScope;

    /**
     * Pull-to-refresh reuses the normal fetch; the spinner is stopped either by the fetch callback
     * or by getDataFromInternet when no task object can be made.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            getDataFromInternet();
        }
    };

    /**
     * 获取到用户信息
     */
    private PantoGetUserAsyncTaskCallback mGetUserAsyncTaskCallback = new PantoGetUserAsyncTaskCallback() {
        // Stops the refresh spinner first, so it ends even when user is null and nothing else on
        // the page changes.
        @Override
        public void onGetUserAsyncTaskFinished(User user) {
            if (mRefreshLayout != null && (mRefreshLayout.isRefreshing())){
                mRefreshLayout.setRefreshing(false);
            }
            if (user != null){
                // A positive todaySignScore means today's sign-in is already done; flag, label and
                // background are set together, so a refetch can also undo a state set by the click
                // handler.
                if (user.todaySignScore>0) {
                    isSignIn = true;
                    signIn.setText(R.string.sing_in);
                    signIn.setBackgroundResource(R.drawable.shape_sign_in_have);
                } else {
                    isSignIn = false;
                    signIn.setText(R.string.signin);
                    signIn.setBackgroundResource(R.drawable.shape_sign_in_no);
                }
                // An empty or null signature shows the prompt text instead of a blank line.
                if(TextUtils.isEmpty(user.getSignature())) {
                    description.setText(R.string.add_description);
                } else {
                    description.setText(user.getSignature());
                }

                displayAvatar(user.getAvatar());
                // Follow counts, release/liked totals and the draft count change only when stats
                // are present; otherwise the earlier values stay both on screen and in the
                // MixNumber fields.
                if (user.getStats() != null) {
                    followingNumber.setText(ScopeUtils.countToString(user.getStats().getNumOfFollowings()));
                    followerNumber.setText(ScopeUtils.countToString(user.getStats().getNumOfFollowers()));
                    // The same sum is stored for onClick and shown on the next line, e.g. 4 scopes
                    // and 1 mixed store and show 5.
                    releaseMixNumber = user.getStats().numOfScopes+user.getStats().numOfMixed;
                    release.setText(String.valueOf(user.getStats().numOfScopes+user.getStats().numOfMixed));
                    likedMixNumber = user.getStats().numOfMixedBookmarks+user.getStats().numOfScopeBookmarks;
                    liked.setText(String.valueOf(user.getStats().numOfMixedBookmarks+user.getStats().numOfScopeBookmarks));
                    // The cursor covers the drafts saved locally for mUserId; its row count is the
                    // draft number, and it is closed right after counting. A null cursor leaves
                    // the old draft number unchanged.
                    Cursor mCursor = DbManager.getInstance(mContext).getInfoList(mUserId);
                    if (mCursor != null){
                        draftMixNumber = mCursor.getCount();
                        draft.setText(String.valueOf(mCursor.getCount()));
                        mCursor.close();
                    }
                }
                myselfName.setText(user.getName());//userName
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment's context is kept for the whole life of the fragment; the receiver is
        // registered and later unregistered on this same object.
        mContext = getContext();
        mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
        // Preferences are initialised here only if no other screen has done it yet, because
        // mUserId below is read from them.
        if (!ScopeUserSharedPreference.isInitialized()) {
            mScopeUserSharedPreference.init(mContext);
        }
        // Called in onCreate, before any view exists. If initPantoOperation fails, pat stays null
        // until a later fetch tries it again.
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
        // Must run before getDataFromInternet below, because that fetch needs pat to be set.
        initPantoOperation();
        // Missing arguments or a UserId of -1 mean the signed-in user, and isOwn is true. Any
        // other id is compared with the signed-in id, e.g. 42 against 42 gives true and 42 against
        // 7 gives false.
        if (getArguments()!=null) {
            mUserId = getArguments().getLong("UserId",-1);
            if(mUserId!=-1){
                isOwn = (mUserId == mScopeUserSharedPreference.getUserId());
            }else{
                isOwn = true;
                mUserId = mScopeUserSharedPreference.getUserId();
            }
        }else{
            isOwn = true;
            mUserId = mScopeUserSharedPreference.getUserId();
        }
        // Starts the first fetch; the receiver registered next stays until onDestroy unregisters
        // it.
        getDataFromInternet();
        registerBroadcastReceiver();
    }

    /**
     * The receiver is created once per onCreate and kept in a field so that onDestroy can
     * unregister the same instance.
     */
    private void registerBroadcastReceiver(){
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Each of the two extras triggers its own fetch, so a broadcast with both set to
                // true runs getDataFromInternet twice.
                if (Action_Update.equals(action)) {
                    if (intent.getBooleanExtra("Updated",false)){
                        getDataFromInternet();
                    }
                }
                if (intent.getBooleanExtra("UpdatedScopeAndMixedNumber",false)){
                    if (Action_Update.equals(action)) {
                        getDataFromInternet();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(Action_Update);
        mContext.registerReceiver(broadcastReceiver,intentFilter);
    }

    /**
     * Looks up the primary PantoOperations connection. Any exception from that chain is printed
     * and swallowed, leaving pantoOperations and pat as they were, which is null on the first
     * call; getDataFromInternet checks for that and retries.
     */
    private void initPantoOperation(){
        try {
            pantoOperations = MainApplication.getContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
            if (pantoOperations != null) {
                pat = new PantoAsyncTasks(pantoOperations);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_myself, null);
        initView(mView);
        return mView;
    }

    /**
     * 初始化控件等
     * @param view
     */
    private void initView(View view) {
        // Caches every view the fetch callback writes to, and sends all clicks to onClick, which
        // tells the targets apart by view id.
        myselfInfoSetting = (ImageView) view.findViewById(R.id.iv_myself_info_setting);
        myselfBackground = (ImageView) view.findViewById(R.id.iv_myself_background);
        myselfNotification = (ImageView) view.findViewById(R.id.iv_notification);
        myselfAvatar = (RoundImageView) view.findViewById(R.id.iv_myself_avatar);
        myselfName = (TextView) view.findViewById(R.id.tv_myself_name);
        following = (LinearLayout) view.findViewById(R.id.ll_following);
        follower = (LinearLayout) view.findViewById(R.id.ll_follower);
        followingNumber = (TextView) view.findViewById(R.id.tv_following_count);
        followerNumber = (TextView) view.findViewById(R.id.tv_follower_count);
        description = (TextView) view.findViewById(R.id.tv_description);
        rlRelease = (RelativeLayout) view.findViewById(R.id.ll_release);
        release = (TextView) view.findViewById(R.id.tv_myself_release);
        rlLiked = (RelativeLayout) view.findViewById(R.id.rl_liked);
        liked = (TextView) view.findViewById(R.id.tv_myself_liked);
        rlDraft = (RelativeLayout) view.findViewById(R.id.rl_draft);
        draft = (TextView) view.findViewById(R.id.tv_myself_draft);
        shared = (RelativeLayout) view.findViewById(R.id.rl_send_to_friend);
        feedBack = (RelativeLayout) view.findViewById(R.id.rl_feedback);
        setting = (RelativeLayout) view.findViewById(R.id.rl_setting);
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.view_refresh);
        mRefreshLayout.setOnRefreshListener(mRefreshListener);
        signIn = (TextView) view.findViewById(R.id.tv_sign_in);
        signIn.setOnClickListener(this);
        following.setOnClickListener(this);
        follower.setOnClickListener(this);
        rlRelease.setOnClickListener(this);
        rlLiked.setOnClickListener(this);
        rlDraft.setOnClickListener(this);
        shared.setOnClickListener(this);
        feedBack.setOnClickListener(this);
        setting.setOnClickListener(this);
        myselfInfoSetting.setOnClickListener(this);
        myselfNotification.setOnClickListener(this);
    }

    /**
     * The guide is posted 500 ms later on a Handler bound to the calling thread's looper. It then
     * highlights the signIn button with a dimmed overlay (alpha 200), rounded corners and padding,
     * plus the guide image component, and is shown on the hosting activity.
     */
    public void showSignInGuide(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                GuideBuilder builder = new GuideBuilder();
                SimpleGuideComponent mComponent = new SimpleGuideComponent(R.drawable.guide_sign_in,32);
                builder.setAlpha(200).setHighTargetCorner(20).setHighTargetPadding(5).setOutsideTouchable(false)
                        .setEnterAnimationId(android.R.anim.fade_in).setExitAnimationId(android.R.anim.fade_out)
                        .addComponent(mComponent).setTargetView(signIn).createGuide().show(getActivity());
            }
        },500);
    }

    @Override
    public void onClick(View v) {
        // The follow lists are started for result with request code 150; the other screens are
        // started without a result, except profile editing, which uses 100.
        switch (v.getId()) {
            case R.id.ll_following://查看用户 正在关注的人
                Intent mFollowingIntent = new Intent(mContext,UserFollowingActivity.class);
                mFollowingIntent.putExtra("UserId",mUserId);
                startActivityForResult(mFollowingIntent,150);
                break;
            case R.id.ll_follower://查看关注用户的人
                Intent mFollowerIntent =new Intent(mContext,UserFollowersActivity.class);
                mFollowerIntent.putExtra("UserId",mUserId);
                startActivityForResult(mFollowerIntent,150);
                break;
            case R.id.iv_notification:
                Intent notificationIntent = new Intent(mContext,NotificationActivity.class);
                startActivity(notificationIntent);
                break;
            case R.id.iv_myself_info_setting:
                manageMyselfInfo();
                break;

            case R.id.tv_sign_in:
                // Not yet signed in: sends the request behind a progress dialog. Success records
                // the click event, shows the reward dialog and flips the button locally without a
                // refetch. Failure toasts the error message, or a fixed fallback text when the
                // message is null or empty. Already signed in: opens the calendar screen instead.
                if (!isSignIn){
                    final ProgressDialog progressDialog = new ProgressDialog(mContext);
                    progressDialog.show();
                    NetworkApi.signIn(new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            UmengClickUtils.signInClick(mContext);//友盟统计签到事件
                            new SignUpInfoDialog(mContext).show();
                            progressDialog.dismiss();
                            isSignIn = true;
                            signIn.setText(R.string.sing_in);
                            signIn.setBackgroundResource(R.drawable.shape_sign_in_have);
                        }
                    },new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(mContext,(error.getMessage()==null || error.getMessage().isEmpty())?"没网了0.0":error.getMessage(),Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    });
                }else{
                    Intent signInIntent = new Intent(mContext,CalendarSignActivity.class);
                    startActivity(signInIntent);
                }
                break;
            // The release, liked and draft rows all open the same activity and differ only in
            // TypeToShow and the count from the last fetch.
            case R.id.ll_release:
                Intent releaseIntent = new Intent(mContext,MyselfScopeAndMixedActivity.class);
                releaseIntent.putExtra("TypeToShow","RELEASE");
                releaseIntent.putExtra("UserId",mUserId);
                releaseIntent.putExtra("MixNumber",releaseMixNumber);
                startActivity(releaseIntent);
                break;
            case R.id.rl_liked:
                Intent likedIntent = new Intent(mContext,MyselfScopeAndMixedActivity.class);
                likedIntent.putExtra("TypeToShow","LIKED");
                likedIntent.putExtra("UserId",mUserId);
                likedIntent.putExtra("MixNumber",likedMixNumber);
                startActivity(likedIntent);
                break;
            case R.id.rl_draft:
                Intent draftIntent = new Intent(mContext,MyselfScopeAndMixedActivity.class);
                draftIntent.putExtra("TypeToShow","DRAFT");
                draftIntent.putExtra("UserId",mUserId);
                draftIntent.putExtra("MixNumber",draftMixNumber);
                startActivity(draftIntent);
                break;
            case R.id.rl_send_to_friend:
                shareIntent();
                break;
            case R.id.rl_feedback:
                sendFeedbackByEmail();
                break;
            case R.id.rl_setting://设置
                Intent mIntent = new Intent(mContext, MyselfSettingActivity.class);
                startActivity(mIntent);
                break;
        }
    }

    /**
     * Opens profile editing with request code 100; the id goes under the key "UserID", which is
     * spelled differently from the "UserId" key the other screens receive.
     */
    private void manageMyselfInfo() {
        Intent intent=new Intent();
        intent.setClass(mContext, ScopeUserInfoEditActivity.class);
        intent.putExtra("UserID",mUserId);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 从网络上获取数据
     */
    private void getDataFromInternet() {
        if (isOwn) {
            // Re-reading the signed-in id each time means a refetch after another account signs in
            // shows that account.
            mUserId = mScopeUserSharedPreference.getUserId(); // stored once the sign-in has read it
        }
        // Retries the connection lookup that may have failed in onCreate, so a connection made
        // later still gets used.
        if (pat == null) {
            initPantoOperation();
        }
        if (pat != null) {
            pat.getUser(mGetUserAsyncTaskCallback,mContext,mUserId);
        } else if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * A null or empty URL leaves the current avatar in place. Exceptions thrown while starting the
     * load are printed and swallowed, and the listener does nothing when loading completes.
     */
    private void displayAvatar(String avatarUrl) {
        if (!TextUtils.isEmpty(avatarUrl)) {
            try {
                if(mImageLoader != null) {
                    mImageLoader.displayImage(avatarUrl, myselfAvatar, null, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String ImageUrl, View view, Bitmap loadedImage) {
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one explicit ACTION_SEND text intent for each installed activity that matches the
     * fixed list. Each intent carries the recommend subject and the recommend text, converted from
     * HTML to plain text. If no activity can handle text/plain at all, the method does nothing.
     */
    public void shareIntent() {
        List<Intent> targetShareIntents = new ArrayList<Intent>();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");


        List<ResolveInfo> resInfos=mContext.getPackageManager().queryIntentActivities(shareIntent, 0);
        if(!resInfos.isEmpty()){
            for(ResolveInfo resInfo : resInfos){
                String packageName=resInfo.activityInfo.packageName;
                String name=resInfo.activityInfo.name;
                // Some apps are matched by a substring of the package name, others by a substring
                // of the activity class name; contains also matches longer names.
                if(packageName.contains("android.email")
                        || packageName.contains("com.android.mms")
                        || packageName.contains("com.google.android.gm")
                        || packageName.contains("com.yahoo.mobile.client.android.mail")
                        || packageName.contains("com.facebook.katana")
                        || packageName.contains("com.google.android.apps.plus")
                        || packageName.contains("com.sina.weibo")
                        || name.contains("com.twitter.android.composer.ComposerActivity")
                        || name.contains("com.google.android.apps.docs.app.SendTextToClipboardActivity")
                        || name.contains("com.tencent.mm.ui.tools.ShareImgUI")
                        || name.contains("com.tencent.mobileqq.activity.JumpActivity")){
                    Intent intent=new Intent();
                    intent.setComponent(new ComponentName(packageName, name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.scope_user_settings_activity_recommend_message_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getResources().getString(R.string.scope_user_settings_activity_recommend_message)).toString());
                    intent.setPackage(packageName);
                    targetShareIntents.add(intent);
                }
            }
            if(!targetShareIntents.isEmpty()){
                // remove(0) makes the first match the chooser's main intent and takes it out of
                // the list, so the remaining matches go in as initial intents without a duplicate.
                Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), getString(R.string.scope_user_settings_activity_recommend_dialog_title));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            }else{
                // Reached when apps handle text/plain but none of them is on the list above.
                ScopeUtils.toast("Do not have app to handle share",mContext);
            }
        }
    }

    public void sendFeedbackByEmail() {
        // Only opens the in-app feedback screen; no email intent is built here.
        startActivity(new Intent(mContext, FeedbackActivity.class));
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate on the same context; the field is then
        // cleared.
        mContext.unregisterReceiver(broadcastReceiver);
        broadcastReceiver = null;
        super.onDestroy();
    }
}
