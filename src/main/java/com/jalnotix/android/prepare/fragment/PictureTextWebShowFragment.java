/*
 * Shows one picture-text article in a WebView, loaded by scope id from the Pre_Domain base, with
 * native controls for hearts, favorites, sharing, comments, template switching and editing.
 * onCreate reads the Scope argument and sets up the API client and a "getCommentDic" receiver;
 * onCreateView then builds the views and WebView and starts two background loads, one for the
 * template list and one for the scope's images and stats, whose result decides owner versus
 * visitor controls. Button presses update local state and icons at once, fire AsyncTasks against
 * PantoOperations, and mirror changes into the page by loading javascript: URLs. The receiver and
 * the comment tasks share replyComment to tell new comments, replies and deletions apart.
 */
package com.jalnotix.android.prepare.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.asynctask.PantoAddFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoRemoveFavoriteScopeAsyncTaskCallback;
import com.jalnotix.android.dialog.ShareDialog;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.activity.PictureTextEditFragmentActivity;
import com.jalnotix.android.prepare.adapter.TemplateRecyclerAdapter;
import com.jalnotix.android.prepare.utils.JSHook;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Comment;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.ScopeImageList;
import com.jalnotix.shared.dto.ScopeRole;
import com.jalnotix.shared.dto.ScopeTemplate;
import com.jalnotix.shared.dto.UserItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class PictureTextWebShowFragment extends Fragment implements View.OnClickListener {
    private Context mContext;

    private ScopeImageList mScopeImageList;
    private WebView mWebView;
    private Scope scope;
    /**
     * Null if the primary connection lookup in onCreate throws; every task then fails inside its
     * own try block and returns its default value.
     */
    private PantoOperations pantoOperations; // 请求网络接口实例化对象
    private ScopeUserSharedPreference mScopeUserSharedPreference; // 用户属性存储参数类
    private View mBottomLayout;
    private View mDividerLayout;

    private ImageView mixedBack, mixedFollow, editView, likeView;
    private TextView mixedAddComment, mixedFollowedNumber, mCommentCountTv, mHeartCountTv;
    private ProgressBar mProgressBar;

    private ImageView mixedLiked, mixedEdit, mixedShared, mHeartIv, mFloatHandleView;
    private RecyclerView mTemplateView;
    private RelativeLayout control;
    /**
     * isLike is the favorite (star) state and isHearted the heart state; both start from the
     * server stats in FetchJalnoTixTask and are then toggled locally.
     */
    private boolean isLike = false, isHearted = false;

    private PantoAsyncTasks pat;
    /**
     * currentCount is the heart count shown on screen, seeded from the server and adjusted by ±1
     * on each heart toggle without re-reading it.
     */
    private long currentCount = 0, mMyUserId;
    private boolean isOpenComment = false;
    private String mMyUserName, mMyAvatar;
    /**
     * Built once in initWebView and reused whenever navigation returns to the article host.
     */
    private String mInfoAgent;

    /**
     * Shared by reference with mAdapter, so GetTemplateTask fills this list and only has to notify
     * the adapter.
     */
    private ArrayList<ScopeTemplate> mDataList = new ArrayList<>();
    private TemplateRecyclerAdapter mAdapter;
    private final int Default_Template = 130;
    private Gson mGson;
    /**
     * The base can be overridden with the jalnotix.backend system property; the scope id is
     * appended directly after "id=".
     */
    public static final String Pre_Domain = System.getProperty("jalnotix.backend", "https://event.picturetext.example") + "/custom-link.html?id=";
    private final int Code_Request_Edit = 100;
    /**
     * Set only by the like/favorite toggle and read by isDataChanged to decide whether the caller
     * is told to refresh.
     */
    private boolean isDataChange = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mGson = new Gson();
        // Paired with unregisterReceiver in onDestroy; both use mContext, the activity captured
        // here.
        mContext.registerReceiver(mBroadcastReceiver, new IntentFilter("getCommentDic"));
        try {
            pantoOperations = MainApplication.getContext().getConnectionRepository()
                    .findPrimaryConnection(PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(pantoOperations);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a "Scope" argument, scope stays null and onCreateView skips all setup except the
        // back button.
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            scope = (Scope) mBundle.getSerializable("Scope");
            isOpenComment = mBundle.getBoolean("is_open_comment", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No parent is passed to inflate, so the layout's root layout params are not resolved
        // against the container.
        View mView = inflater.inflate(R.layout.fragment_web_show_layout, null);

        mView.findViewById(R.id.iv_back).setOnClickListener(this);

        // Order matters: initSharedPreference must fill the user id and name before initWebView
        // builds the user agent, and initView must find mWebView before initWebView uses it.
        if (scope != null) {
            initSharedPreference();
            initView(mView);
            initWebView();
            // Both tasks use execute(), which on the platform's default serial executor runs them
            // one after the other.
            new GetTemplateTask().execute();
            new FetchJalnoTixTask().execute();
        }

        return mView;
    }

    private void initSharedPreference() {
        mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
        // The singleton is initialised with this context only the first time; later fragments
        // reuse the stored values.
        if (!ScopeUserSharedPreference.isInitialized()) {
            mScopeUserSharedPreference.init(mContext);
        }
        mMyUserId = mScopeUserSharedPreference.getUserId();
        mMyUserName = mScopeUserSharedPreference.getUserName();
        mMyAvatar = mScopeUserSharedPreference.getUserAvatar();
    }

    private void initView(View mView) {
        mixedBack = (ImageView) mView.findViewById(R.id.iv_mixed_back);
        mixedAddComment = (TextView) mView.findViewById(R.id.tv_add_comment);

        mixedFollow = (ImageView) mView.findViewById(R.id.iv_mixed_follow);
        mixedFollowedNumber = (TextView) mView.findViewById(R.id.tv_mixed_follow_number);
        mixedLiked = (ImageView) mView.findViewById(R.id.iv_mixed_like);
        mixedEdit = (ImageView) mView.findViewById(R.id.iv_mixed_edit);
        mixedShared = (ImageView) mView.findViewById(R.id.iv_mixed_share);
        control = (RelativeLayout) mView.findViewById(R.id.rl_picture_text_control);

        mixedBack.setOnClickListener(this);
        mixedAddComment.setOnClickListener(this);
        mixedFollow.setOnClickListener(this);
        mixedLiked.setOnClickListener(this);
        mixedEdit.setOnClickListener(this);
        mixedShared.setOnClickListener(this);

        mView.findViewById(R.id.ll_heart).setOnClickListener(this);
        mView.findViewById(R.id.ll_share).setOnClickListener(this);
        mView.findViewById(R.id.ll_comment).setOnClickListener(this);

        mBottomLayout = mView.findViewById(R.id.ll_bottom_handle);
        mDividerLayout = mView.findViewById(R.id.view_divider);
        mHeartCountTv = (TextView) mView.findViewById(R.id.tv_heart_count);
        mCommentCountTv = (TextView) mView.findViewById(R.id.tv_comment_count);
        mHeartIv = (ImageView) mView.findViewById(R.id.iv_heart);

        mFloatHandleView = (ImageView) mView.findViewById(R.id.iv_change_tt);
        mFloatHandleView.setOnClickListener(this);
        editView = (ImageView) mView.findViewById(R.id.iv_edit);
        likeView = (ImageView) mView.findViewById(R.id.iv_like);
        editView.setOnClickListener(this);
        likeView.setOnClickListener(this);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.pb_progress);

        mWebView = (WebView) mView.findViewById(R.id.wv_show);
        mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();

        mTemplateView = (RecyclerView) mView.findViewById(R.id.rv_template);
        // The adapter reports template taps through mChangeTemplateListener, which previews the
        // choice in the page; the server is only updated when the template list is closed again.
        mAdapter = new TemplateRecyclerAdapter(mContext, mDataList);
        mAdapter.setOnChangeTemplateListener(mChangeTemplateListener);
        mTemplateView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayout.HORIZONTAL, false));
        mTemplateView.setAdapter(mAdapter);
    }

    private void initWebView() {
        // The page's JavaScript can call into JSHook under the name "scope";
        // shouldOverrideUrlLoading adds or removes this interface depending on the host.
        mWebView.loadUrl(Pre_Domain + scope.getId());
        mWebView.addJavascriptInterface(new JSHook(mContext), "scope");
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        try {
            String appVer = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            String agentString = mWebView.getSettings().getUserAgentString();
            JSONObject infoJson = new JSONObject();
            infoJson.put("userId", mMyUserId);
            infoJson.put("userName", mMyUserName);

            // For example, a default agent A with user 42 named u becomes: A Tujia/<version>
            // TujiaInfo/{"userId":42,"userName":"u"}.
            mInfoAgent = agentString + " Tujia/"
                            + appVer + " TujiaInfo/" + infoJson.toString();
            mWebView.getSettings().setUserAgentString(mInfoAgent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; any lower value shows it again, so a reload or a
                // followed link brings it back.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    if (mProgressBar.getVisibility() == View.GONE)
                        mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages on other hosts than the article page get the default user agent and no
                // "scope" bridge.
                String host = Uri.parse(url).getHost();
                // Host comparison ignores case and a URL without a host counts as foreign; passing
                // null to setUserAgentString restores the WebView default.
                boolean sameHost = host != null && host.equalsIgnoreCase(Uri.parse(Pre_Domain).getHost());
                mWebView.getSettings().setUserAgentString(sameHost ? mInfoAgent : null);
                if (sameHost) {
                    mWebView.addJavascriptInterface(new JSHook(mContext), "scope");
                } else {
                    mWebView.removeJavascriptInterface("scope");
                }
                // The load is done here and true is returned, so the WebView never handles the
                // navigation itself.
                mWebView.loadUrl(url);
                // Once the user leaves the first page, the native bottom bar, template switcher
                // and edit/like buttons are hidden and nothing in this fragment shows them again.
                mBottomLayout.setVisibility(View.GONE);
                mDividerLayout.setVisibility(View.GONE);
                mFloatHandleView.setVisibility(View.GONE);
                mTemplateView.setVisibility(View.GONE);
                likeView.setVisibility(View.GONE);
                editView.setVisibility(View.GONE);
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.iv_mixed_back:
                // Both back buttons finish the host activity, broadcasting an update first when
                // needed.
                isDataChanged();
                break;
            case R.id.iv_like:
            case R.id.iv_mixed_like:
                if (scope != null) {
                    isDataChange = true;
                    // The icons flip before the request is sent, and the callbacks ignore the
                    // result, so the shown state is not rolled back if the server call fails.
                    isLike = !isLike;
                    mixedLiked.setImageResource(isLike ? R.drawable.mixed_liked : R.drawable.mixed_like);
                    likeView.setImageResource(isLike ? R.drawable.homeview_album_others_ic_star_h :
                            R.drawable.homeview_album_others_ic_star_n);
                    if (isLike) {
                        pat.addFavoriteScope(addCallback, scope.getId());
                    } else {
                        pat.removeFavoriteScope(removeCallback, scope.getId());
                    }
                }
                break;
            case R.id.iv_edit:
            case R.id.iv_mixed_edit:
                Intent mEditIntent = new Intent(mContext, PictureTextEditFragmentActivity.class);
                // mScopeImageList is only set when FetchJalnoTixTask finishes, so the extra is
                // null if edit is pressed earlier.
                mEditIntent.putExtra("scope_info", mScopeImageList);
                // The result comes back in onActivityResult under Code_Request_Edit.
                startActivityForResult(mEditIntent, Code_Request_Edit);

                break;
            case R.id.iv_change_tt: // 变换模板
                // Closing the visible list commits the adapter's selected template to the server;
                // opening it hides the control bar so the user can pick, and picks are only
                // previewed in the page.
                if (mTemplateView.getVisibility() == View.VISIBLE) {
                    mFloatHandleView.setImageResource(R.drawable.icon_template_hide);
                    mTemplateView.setVisibility(View.GONE);
                    control.setVisibility(View.VISIBLE);
                    new ChangeTemplateTask().execute();
                } else {
                    mFloatHandleView.setImageResource(R.drawable.icon_template_show);
                    mTemplateView.setVisibility(View.VISIBLE);
                    control.setVisibility(View.GONE);
                }
                break;
            case R.id.tv_add_comment: // 评论
                // Clearing replyComment makes the dialog post a top-level comment instead of a
                // reply to the last comment the page sent.
                replyComment = null;
                addComment();
                break;
            case R.id.iv_mixed_follow:
            case R.id.ll_heart: // 爱心
                if (scope != null) {
                    isHearted = !isHearted;
                    mixedFollow.setImageResource(isHearted ? R.drawable.icon_hearted : R.drawable.scope_mine_follow);
                    mHeartIv.setImageResource(isHearted ? R.drawable.icon_hearted : R.drawable.icon_heart);
                    if (isHearted) {
                        // Example: with 3 hearts, a tap sets 4 and shows "4" plus the heart
                        // string; a second tap returns to 3. The count is not re-read from the
                        // server.
                        currentCount++;
                        new AddHeardScopeTask().execute();
                        // The page is told about the change with the same user JSON built by
                        // getUserInfoJson, so its list of hearting users stays in step without a
                        // reload.
                        mWebView.loadUrl("javascript:likeUser(" + getUserInfoJson() + ")");
                    } else {
                        currentCount--;
                        new RemoveHeartScopeTask().execute();
                        mWebView.loadUrl("javascript:canselikeUser(" + getUserInfoJson() + ")");
                    }
                    // At 0 the number badge is hidden, while mHeartCountTv still shows "0" before
                    // the heart string.
                    if (currentCount > 0)
                        mixedFollowedNumber.setVisibility(View.VISIBLE);
                    else
                        mixedFollowedNumber.setVisibility(View.GONE);
                    mixedFollowedNumber.setText(currentCount + "");
                    mHeartCountTv.setText(currentCount + getString(R.string.heart));
                }
                break;
            case R.id.iv_mixed_share: // 分享
            case R.id.ll_share:
                if (scope != null) {
                    ShareDialog mDialog = new ShareDialog(mContext);
                    // The share link is built from the scope id with a fixed base, not from
                    // Pre_Domain.
                    String shareUrl = "https://event.picturetext.example/custom-link.html?id=" + scope.getId();
                    mDialog.setShareContent(scope.getCaption(), scope.getDescription(),
                            shareUrl, scope.getCoverImage());
                    mDialog.setIsPictureText(true);
                    mDialog.show();
                }
                break;
            case R.id.ll_comment: // 评论入口
                // The comment list is a fragment of ScopeMineActivity, so this entry does nothing
                // in any other host activity or when the scope has no owner.
                if (scope != null && getActivity() instanceof ScopeMineActivity) {
                    if (scope != null && scope.getOwner()!= null)
                        ((ScopeMineActivity) getActivity()).addCommentFragment(scope);
                }
                break;
        }
    }

    private void isDataChanged() {
        // Owners always trigger the broadcast; other users only if they toggled the favorite.
        // Heart taps alone do not set isDataChange.
        if (scope != null && (scope.getScopeRole() == ScopeRole.OWN || isDataChange)) {
            // 已爱心数或评论数更新
            Intent intent = new Intent(Action_Update);
            intent.putExtra("UpdatedScopeAndMixedNumber", true);
            getActivity().sendBroadcast(intent);
        }
        getActivity().finish();
    }

    /**
     * Returns the JSON passed to the page's heart functions; if a put throws, the fields added so
     * far are still returned.
     */
    private String getUserInfoJson() {
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("id", mMyUserId);
            userInfo.put("name", mMyUserName);
            userInfo.put("avatar", mMyAvatar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userInfo.toString();
    }

    private class GetTemplateTask extends AsyncTask<Void, Void, ArrayList<ScopeTemplate>> {
        @Override
        protected ArrayList<ScopeTemplate> doInBackground(Void... params) {
            ArrayList<ScopeTemplate> templateList = null;
            try {
                // Any failure leaves the list null and onPostExecute then leaves the adapter
                // unchanged.
                templateList = pantoOperations.getTemplateList();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return templateList;
        }

        @Override
        protected void onPostExecute(ArrayList<ScopeTemplate> scopeTemplates) {
            super.onPostExecute(scopeTemplates);
            if (scopeTemplates != null) {
                mDataList.addAll(scopeTemplates);
                mAdapter.notifyDataSetChanged();
            }
        }
    }


    private class DeleteCommentTask extends AsyncTask<Long, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Long... params) {
            Boolean flag = false;
            try {
                // params[0] is the id of replyComment, the comment the receiver parsed from the
                // page.
                flag = pantoOperations.deleteScopeComment(scope.getId(), params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return flag;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The page is sent the whole stored comment as JSON; the flag returned by
            // doInBackground is not checked.
            mWebView.loadUrl("javascript:DeleteConment(" + mGson.toJson(replyComment) + ")");
        }
    }


    /**
     * Shows a bottom-anchored input dialog; replyComment, set beforehand by onClick or the
     * receiver, decides whether it is a reply and which hint appears.
     */
    private void addComment() {
        View view = View.inflate(mContext, R.layout.item_scope_addcomment_dialog, null);
        final TextView commentMsg = (TextView) view.findViewById(R.id.et_comment_msg);
        final TextView cancel = (TextView) view.findViewById(R.id.tv_scope_cancel);
        final TextView finish = (TextView) view.findViewById(R.id.tv_scope_done);
        if (replyComment != null && replyComment.getUser() != null) {
            ((EditText) view.findViewById(R.id.et_comment_msg)).setHint
                    (String.format(getString(R.string.format_reply_hint), replyComment.getUser().getName()));
        }
        // lp starts as a copy of the dialog window's attributes and only width, height and gravity
        // are changed.
        final Dialog dialog = new android.support.v7.app.AlertDialog.Builder(mContext).setView(view).create();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only text counts as empty: a toast is shown and the dialog stays
                // open.
                if (TextUtils.isEmpty(commentMsg.getText().toString().trim())) {
                    Toast.makeText(mContext, "评论不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    // The trimmed text is sent; the dialog closes at once, before the server
                    // answers.
                    new PostCommentTask().execute(commentMsg.getText().toString().trim());
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
        // The changed params are applied after show(), so the dialog appears full width at the
        // bottom with the keyboard forced open.
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Posts the text and, on success, inserts a locally built copy into the page instead of
     * reloading the comment list.
     */
    private class PostCommentTask extends AsyncTask<String, Void, Long> {
        String commentContent;

        @Override
        protected Long doInBackground(String... params) {
            // -1 is the failure marker: it is returned when the call throws, and a server-returned
            // -1 is treated the same way.
            Long id = -1L;
            try {
                commentContent = params[0];

                // replyComment is read here on the background thread and again in onPostExecute; a
                // new broadcast in between changes which comment is used as the reply target.
                id = pantoOperations.addScopeComment(scope.getId(), params[0],
                        replyComment == null ? -1 : replyComment.getId());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return id;
        }

        @Override
        protected void onPostExecute(Long returnedId) {
            if (returnedId != -1) {
                Comment newComment = new Comment();
                newComment.setId(returnedId);
                newComment.setText(commentContent);
                // The comment time is the device's current time, not a server timestamp.
                newComment.setCommentTime(new Date());
                UserItem userItem = new UserItem();
                userItem.setId(mMyUserId);
                userItem.setName(mMyUserName);
                userItem.setAvatar(mMyAvatar);
                newComment.setUser(userItem);
                if (replyComment != null) {
                    newComment.replyToUser = replyComment.getUser();
                }

                // The page's insertConment receives the new comment serialised by Gson, including
                // replyToUser when it is a reply.
                mWebView.loadUrl("javascript:insertConment(" + mGson.toJson(newComment) + ")");
            } else {
                Toast.makeText(mContext, R.string.comment_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 请求Scope图片
    private class FetchJalnoTixTask extends AsyncTask<Void, Void, List<ImageInfo>> {
        @Override
        protected List<ImageInfo> doInBackground(Void... params) {
            List<ImageInfo> mList = null;
            try {
                // The whole scope object is replaced by the server copy, so later id, owner, stats
                // and template reads use fresh data.
                mScopeImageList = pantoOperations.getJalnoTix(scope.getId(), new Date(), 0, 1000);
                if (mScopeImageList != null) {
                    scope = mScopeImageList.getScope();
                    mList = mScopeImageList.getImages();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mList;
        }

        @Override
        protected void onPostExecute(List<ImageInfo> jalnoTixItems) {
            // Skips the update when the load failed, when the fragment is no longer attached and
            // getString would fail, or when the server returned no scope.
            if (jalnoTixItems == null || !isAdded() || scope == null)
                return;
            // The server's template id is preselected in the adapter, with Default_Template used
            // when the scope has none; ChangeTemplateTask later sends whatever is selected.
            if (scope.template != null) {
                mAdapter.setSelectTemplateId(scope.template.id);
            } else {
                mAdapter.setSelectTemplateId(Default_Template);
            }
            // Owners get edit and template controls; visitors get the favorite (star) controls,
            // seeded from the server's liked flag.
            if (mMyUserId == scope.getOwner().getId()) { // own
                editView.setVisibility(View.VISIBLE);
                mixedEdit.setVisibility(View.VISIBLE);
                mixedLiked.setVisibility(View.GONE);
                mFloatHandleView.setVisibility(View.VISIBLE);
            } else { // not own
                isLike = scope.getStats().isLiked();
                likeView.setVisibility(View.VISIBLE);
                mixedLiked.setVisibility(View.VISIBLE);
                mixedEdit.setVisibility(View.GONE);
                mixedLiked.setImageResource(isLike ? R.drawable.mixed_liked : R.drawable.mixed_like);
                likeView.setImageResource(isLike ? R.drawable.scope_mine_collect_checked : R.drawable.scope_mine_collect);
            }

            // When the fragment was opened with is_open_comment, the comment list is shown as soon
            // as the owner is known.
            if (getActivity() instanceof ScopeMineActivity) {
                if (scope != null && scope.getOwner() != null && isOpenComment) {
                    ((ScopeMineActivity) getActivity()).addCommentFragment(scope);
                }
            }

            currentCount = scope.getStats().heartCount;
            // A zero count leaves the badge as the layout set it; the heart toggle in onClick
            // hides or shows it afterwards.
            if (currentCount >0){
                mixedFollowedNumber.setVisibility(View.VISIBLE);
                mixedFollowedNumber.setText(currentCount + "");
            }

            // A zero count shows only the label, e.g. the heart string alone, while 5 shows "5"
            // before it; the comment count follows the same rule.
            if (scope.getStats().heartCount == 0) {
                mHeartCountTv.setText(getString(R.string.heart));
            } else {
                mHeartCountTv.setText(scope.getStats().heartCount + getString(R.string.heart));
            }
            if (scope.getStats().getCommentCount() == 0) {
                mCommentCountTv.setText(getString(R.string.comment));
            } else {
                mCommentCountTv.setText(scope.getStats().getCommentCount() + getString(R.string.comment));
            }

            // Overwrites any toggle made before the load finished with the server's heart state.
            isHearted = scope.getStats().hearted;
            mixedFollow.setImageResource(isHearted ? R.drawable.icon_hearted : R.drawable.scope_mine_follow);
            mHeartIv.setImageResource(isHearted ? R.drawable.icon_hearted : R.drawable.icon_heart);
        }
    }

    // 取消爱心数
    private class RemoveHeartScopeTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The result is not checked; the count already shown in onClick stays as is even
                // if this call fails.
                pantoOperations.removeHeartScope(scope.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }
    }

    // 增加爱心数
    private class AddHeardScopeTask extends AsyncTask<Void, Void, Scope> {

        @Override
        protected Scope doInBackground(Void... params) {
            try {
                // As with removal, the return value is ignored and null is always passed on.
                pantoOperations.addHeartScope(scope.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Scope scope) {
            super.onPostExecute(scope);
        }
    }

    /**
     * Passed to pat for favorite requests; both callbacks are empty, so nothing changes when a
     * request finishes.
     */
    private PantoAddFavoriteScopeAsyncTaskCallback addCallback = new PantoAddFavoriteScopeAsyncTaskCallback() {
        @Override
        public void onAddFavoriteScopeAsyncTaskFinished(Scope result) {

        }

        @Override
        public void addFavoriteScope(long id) {

        }
    };

    private PantoRemoveFavoriteScopeAsyncTaskCallback removeCallback = new PantoRemoveFavoriteScopeAsyncTaskCallback() {
        @Override
        public void onRemoveFavoriteScopeAsyncTaskFinished(Boolean result) {

        }

        @Override
        public void removeFavoriteScope(long id) {

        }
    };

    //切换模板
    private class ChangeTemplateTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean flag = false;
            try {
                // Sends the adapter's currently selected id; the toast reports only the server's
                // boolean answer.
                flag = pantoOperations.changeTemplate(scope.getId(), mAdapter.getSelectTemplateId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return flag;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (aBoolean) {
                Toast.makeText(mContext, R.string.set_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, R.string.set_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private TemplateRecyclerAdapter.OnChangeTemplateListener mChangeTemplateListener
            = new TemplateRecyclerAdapter.OnChangeTemplateListener() {
        @Override
        public void changeTemplate(long template_id) {
            // Changes only the page's look, by calling the page's changeTemplateType; the server
            // is updated later by ChangeTemplateTask.
            mWebView.loadUrl("javascript:changeTemplateType(" + template_id + ")");
        }
    };

    /**
     * The comment last picked in the page: set by the receiver, cleared before a new top-level
     * comment, and read by the comment and delete tasks.
     */
    private Comment replyComment;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // commentInfo is a JSON Comment sent from the page side; an empty extra is
                // ignored.
                case "getCommentDic":
                    String commentInfo = intent.getStringExtra("commentInfo");
                    if (!TextUtils.isEmpty(commentInfo)) {
                        try {
                            replyComment = mGson.fromJson(commentInfo, Comment.class);
                            // 自己的评论，弹出删除确认
                            if (mMyUserId == replyComment.getUser().getId()) {
                                new AlertDialog.Builder(mContext).setMessage(R.string.delete_comment_item).setPositiveButton(R.string.crop__done, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new DeleteCommentTask().execute(replyComment.getId());
                                    }
                                }).setNegativeButton(R.string.cancel, null).create().show();
                            } else {
                                // 回复这人评论
                                addComment();
                            }

                        } catch (Exception e) {
                            // Malformed JSON or a comment without a user ends up here and neither
                            // dialog is shown.
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };


    /**
     * The broadcast action sent by isDataChanged, with the UpdatedScopeAndMixedNumber extra set to
     * true.
     */
    private String Action_Update = "DataUpdate";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Code_Request_Edit:
                if (data != null) {
                    // A DeleteScope value of 0 forwards the edit result to the host activity and
                    // finishes it.
                    if (data.getIntExtra("DeleteScope", -1) == 0) {
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }

                    // This check still runs after the deletion branch; an update reloads both the
                    // native stats and the page.
                    if (data.getBooleanExtra("have_update", false)) {
                        new FetchJalnoTixTask().execute();
                        mWebView.reload();
                    }
                }
                break;
        }
    }
}
