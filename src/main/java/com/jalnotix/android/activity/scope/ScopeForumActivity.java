/*
 * Shows the comment thread of one scope in a swipe-menu list, and lets the user post top-level
 * comments, reply to a comment and delete their own comments. Pages of comments are fetched on a
 * background task through PantoOperations, reversed, and inserted at the head of the adapter. New
 * posts are sent on another background task and, once the server returns an id, built locally and
 * appended at the bottom. Reply state set by the swipe menu is read when a post is sent and
 * cleared afterwards. A broadcast receiver registered in onResume and removed in onPause triggers
 * a page-0 refresh, and a layout listener watches the visible height to spot the soft keyboard.
 */
package com.jalnotix.android.activity.scope;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.comment.CommentsListViewAdapter;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoDeleteScopeCommentAsyncTaskCallback;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.ListView.SwipeMenuListView.SwipeMenu;
import com.jalnotix.android.customview.ListView.SwipeMenuListView.SwipeMenuCreator;
import com.jalnotix.android.customview.ListView.SwipeMenuListView.SwipeMenuItem;
import com.jalnotix.android.customview.ListView.SwipeMenuListView.SwipeMenuListView;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Comment;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.utils.EndlessAdapterView.EndlessReverseScrollListener;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Passes the list view's context to deleteScopeComment as the delete callback; the callback method
 * here has an empty body, so the list is updated locally and not from the server's answer.
 */
public class ScopeForumActivity extends AsyncAppCompatWithTransitionActivity implements PantoDeleteScopeCommentAsyncTaskCallback {

    /**
     * Public and static so other classes can read whether this screen is showing; it starts true,
     * becomes false in onResume and true again in onStop.
     */
    public static Boolean inBackground = true;
    private Scope mScope;
    private ListView mCommentsListView;
    private TextView mPost;
    private EditText mCommentText;
    private CommentsListViewAdapter mCommentsListAdapter;
    private ArrayList<Comment> mComments;
    private PantoOperations pantoOperations;
    private PantoAsyncTasks pat;
    private ImageInfo mMediaDetails;
    private ImageView mBlurBackground;
    private Toolbar mToolbar;

    private DisplayImageOptions mDisplayOptionsAvatar;
    private DisplayImageOptions mDisplayOptionsBlurBackground;
    private ImageLoader mImageLoader;


    /**
     * Sent back to the caller as CommentMediaPosition in onBackPressed.
     */
    private int mMediaPosition = 0;
    private long mMediaId = 0;

    /**
     * Defaults to true; the intent extra can override it, and false makes onCreate hide the
     * keyboard at once.
     */
    private boolean mShowSoftKeyboard = true;
    private ArrayList<String> mAvatarUrl = new ArrayList<>();
    private ArrayList<String> mUsername = new ArrayList<>();
    private ArrayList<String> mComment = new ArrayList<>();

    /**
     * -10 marks "not supplied in the intent". The value is compared with each comment author's id
     * to decide whether the delete item is offered, and it is stamped on locally built comments.
     */
    private long mMyId;
    private String mMyName;
    private String mMyAvatar;

    /**
     * Counts comments added minus comments deleted on this screen; loaded pages never change it.
     * For example, posting two comments and deleting one returns 1 as CommentCount.
     */
    private long mCommentCount = 0;
    /**
     * Number of comments asked for in each page request, both for scrolling and for notification
     * refreshes.
     */
    private int mPageSize = 50;

    private BroadcastReceiver mNotificationReceiver;

    /**
     * Root view of the content frame, whose visible frame is measured on each global layout pass.
     */
    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always runs the keyboard-check body.
     */
    private int usableHeightPrevious;
    private boolean mNotificationReceiverRegistered = false;
    private int mHeightDifference = 0;

    /**
     * -1 means the next post is a top-level comment. The reply swipe item sets it, addScopeComment
     * sends it, and posting or deleting resets it.
     */
    private long replyCommentId = -1;
    private UserItem mReplyUser = null;

    @Override
    public void onStart() {
        super.onStart();
        // Starts the analytics session, which is closed by the onEndSession call in onStop.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is built on every resume because onPause sets the field to null after
        // unregistering it.
        inBackground = false;

        // for notifications
        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle notificationBundle = intent.getBundleExtra("GCMNotificationBundle");
                if (notificationBundle != null && !notificationBundle.isEmpty()) {
                    // Any non-empty notification bundle raises the notification flag, whether or
                    // not it concerns this thread.
                    ControlPanel.setHasNotification(true);
                    if (isCommentScopeNotification(notificationBundle) && mScope != null) {
                        // Refresh comments here
                        onLoadMoreItems(new CommentParam(mScope.getId(), 0, mPageSize, true));
                    }
                }
            }
        };

        // A failed registration is swallowed and the flag stays false, so onPause will not try to
        // unregister.
        try {
            if (null != mNotificationReceiver) {
                LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, new IntentFilter("GCMNotification"));
                mNotificationReceiverRegistered = true;
            }
        } catch (Exception e) {}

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

        // Unregisters only a receiver that was actually registered; clearing both fields lets the
        // next onResume start afresh.
        if (null != mNotificationReceiver && mNotificationReceiverRegistered) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
                mNotificationReceiver = null;
                mNotificationReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are found and set up first, and the adapter is created last, which is why the
        // swipe-menu creator checks it for null.
        setContentView(R.layout.comment_list_activity_layout);

        Intent intent = getIntent();
        mScope = (Scope) intent.getSerializableExtra("Scope");
        // The -10 default is the sentinel tested just below; when it is seen, the id falls back to
        // the stored user preference if one is available.
        mMyId = intent.getLongExtra("UserId", -10L);
        mMyName = intent.getStringExtra("MyName");
        mMyAvatar = intent.getStringExtra("MyAvatarUrl");
        mShowSoftKeyboard = intent.getBooleanExtra("showSoftKeyboard", mShowSoftKeyboard);

        if (mMyId == -10 && mScopeUserSharedPreference !=null) {
            mMyId = mScopeUserSharedPreference.getUserId();
        }

        // If the connection lookup fails, pantoOperations and pat stay null. Fetching and deleting
        // check for null and do nothing; posting hits the exception handler in doInBackground and
        // reports failure.
        try {
            pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(pantoOperations);
        }
        catch(Exception e) {
        }

        mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());
        // Avatar images show the default avatar while loading, for an empty URI and on failure,
        // and they decode as RGB_565, which uses 2 bytes per pixel instead of 4.
        mDisplayOptionsAvatar = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_default)
                .showImageForEmptyUri(R.drawable.avatar_default)
                .showImageOnFail(R.drawable.avatar_default)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .build();
        // Background images use a transparent placeholder, are cached on disk but not in memory,
        // and are downsampled by powers of two.
        mDisplayOptionsBlurBackground = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.transparent64)
                .showImageForEmptyUri(R.drawable.transparent64)
                .showImageOnFail(R.drawable.transparent64)
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer())
                .handler(new Handler())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();


        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_action_previous_item);

        mToolbar.setTitleTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.scope_forum_activity_title));


        mBlurBackground = (ImageView) findViewById(R.id.media_comment_blur_background);


        // The view is cast to SwipeMenuListView here, and the setMenuCreator and
        // setOnMenuItemClickListener calls below depend on that cast.
        mCommentsListView = (SwipeMenuListView) findViewById(R.id.single_media_section_comment_comments);

        mPost = (TextView) findViewById(R.id.comment_post);
        mCommentText = (EditText) findViewById(R.id.comment_text);
        mCommentText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // Watch the visible window height to react when the soft keyboard shows or hides
        FrameLayout content = (FrameLayout) findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        // The keyboard is detected from height changes. For example, a root of 1920 and a visible
        // height of 1100 give a difference of 820, which is more than 1920/4 = 480, so the list
        // jumps to its last row. A difference of 72 from the status bar alone does not scroll.
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int usableHeightNow = computeUsableHeight();
                if (usableHeightNow != usableHeightPrevious) {
                    int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
                    int heightDifference = usableHeightSansKeyboard - usableHeightNow;

                    // only store the keyboard height AFTER popup
                    if (mHeightDifference == 0 && heightDifference > 0)
                        mHeightDifference = heightDifference;

                    // scroll down
                    if ((heightDifference > (usableHeightSansKeyboard / 4))
                            && null != mCommentsListView) {
                        mCommentsListView.setSelection(mCommentsListView.getAdapter().getCount() - 1);
                    }

                    // The current height is recorded after relayout, so later passes at the same
                    // height skip the body.
                    mChildOfContent.requestLayout();
                    usableHeightPrevious = usableHeightNow;
                }
            }
        });

        if (!mShowSoftKeyboard) {
            hideSoftKeyboard();
        }

        mPost.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Whitespace-only text counts as empty, and the trimmed text is what gets posted.
                if (TextUtils.isEmpty(mCommentText.getText().toString().trim())) {
                    Toast.makeText(ScopeForumActivity.this,
                            R.string.empty_comment, Toast.LENGTH_SHORT).show();
                }
                else {
                    postComment(mCommentText.getText().toString().trim());
                }
            }
        });

        // Only upward loading is used: onLoadMoreAppend does nothing, and the page number given to
        // onLoadMoreInsert becomes the page number of the request.
        mCommentsListView.setOnScrollListener(new EndlessReverseScrollListener() {
            @Override
            public void onLoadMoreAppend(int page, int totalItemsCount) {
            }

            @Override
            public void onLoadMoreInsert(int page, int totalItemsCount) {
                // Older comments are inserted at the top of the list
                customLoadMoreDataFromApi(page);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, final int scrollState) {
                // The value 1 equals AbsListView's SCROLL_STATE_TOUCH_SCROLL, so dragging the list
                // with a finger hides the keyboard, while a fling that is already running does
                // not.
                final int SCROLL_STATE_TOUCH_SCROLL = 1;
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    hideSoftKeyboard();
                }
            }
        });

        // Reply is always menu item 0. Delete becomes item 1 only when the adapter item at the
        // index passed in was written by the current user id.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu, int index) {

                // Create "reply" item
                SwipeMenuItem replyItem = new SwipeMenuItem(ScopeForumActivity.this);
                // set item background
                replyItem.setBackground(new ColorDrawable(Color.parseColor("#bababa")));
                // set item width
                replyItem.setWidth(ScopeUtils.convertDpToPixel(60, getBaseContext()));
                // set title
                replyItem.setTitle(R.string.reply);
                // set title size
                replyItem.setTitleSize(14);
                // set title color
                replyItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(replyItem);


                if (mCommentsListAdapter != null) {
                    Comment item = (Comment) mCommentsListAdapter.getItem(index);

                    if (item != null && mMyId == item.getUser().getId()) {
                        // Create "delete" item
                        SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                        // set item background
                        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                        // set item width
                        deleteItem.setWidth(ScopeUtils.convertDpToPixel(60, getBaseContext()));
                        // set title
                        deleteItem.setTitle(R.string.comment_activity_delete_comment);
                        // set title size
                        deleteItem.setTitleSize(14);
                        // set title color
                        deleteItem.setTitleColor(Color.WHITE);
                        // add to menu
                        menu.addMenuItem(deleteItem);
                    }
                }
            }
        };
        // set creator
        ((SwipeMenuListView) mCommentsListView).setMenuCreator(creator);

        // listener item click event
        ((SwipeMenuListView) mCommentsListView).setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            // Delete is chosen by index 1 or by its title, and reply by its title; any other item
            // falls through and does nothing.
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                try {

                    if (index == 1 || getString(R.string.comment_activity_delete_comment).equals(menu.getMenuItem(index).getTitle())) {

                        try {
                            // Deleting cancels any reply in progress, so a later post does not
                            // point at a comment that may be gone.
                            replyCommentId = -1;
                            mReplyUser = null;

                            mCommentText.setHint(R.string.comment_activity_comment_hint);

                            Comment item = null;
                            try {
                                // A stale position is treated as no item, so nothing is sent and
                                // nothing is removed.
                                item = mCommentsListAdapter == null ? null : (Comment) mCommentsListAdapter.getItem(position);
                            }
                            catch (IndexOutOfBoundsException e) {
                                item = null;
                            }
                            if (pat != null && item != null && mScope != null) {
                                // The request is sent in the background, and the row is removed
                                // locally right away without waiting for the result.
                                pat.deleteScopeComment((PantoDeleteScopeCommentAsyncTaskCallback) mCommentsListView.getContext(), mScope.getId(), item.getId());
                                deleteComment(item);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else if(getString(R.string.reply).equals(menu.getMenuItem(index).getTitle())) {
                        if (mCommentsListAdapter != null) {
                            Comment item = (Comment) (mCommentsListAdapter.getItem(position));
                            if (item != null) {
                                // Stores the target comment id and author; postComment reads them
                                // when the next comment is sent.
                                replyCommentId = item.getId();
                                mReplyUser = item.getUser();

                                showSoftKeyboard();
                                // The hint shows the author's name through the format_reply_hint
                                // template, so the user can see whom the next post answers.
                                mCommentText.setHint(String.format(getString(R.string.format_reply_hint), mReplyUser.getName()));
                            }
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });

        // The adapter receives the list and the avatar display options; everything that is loaded,
        // added or removed goes through it afterwards.
        mComments = new ArrayList<>();
        mCommentsListAdapter = new CommentsListViewAdapter(this, mComments, mDisplayOptionsAvatar);
        mCommentsListView.setAdapter(mCommentsListAdapter);
    }

    @Override
    protected void onDestroy() {
        // Hides the keyboard before super.onDestroy, while the comment field still has its window
        // token.
        hideSoftKeyboard();
        super.onDestroy();
    }

    /**
     * Opens MeActivity for the author of the comment at that position, passing the author's id and
     * avatar URL. It does nothing when the comment or its user is null.
     */
    public void onClickAvatar(int position) {
        if (mComments != null && mComments.get(position) != null && mComments.get(position).getUser() != null) {
            long userId = mComments.get(position).getUser().getId();
            String avatarUrl = mComments.get(position).getUser().getAvatar();
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), MeActivity.class);
            intent.putExtra("UserId", userId);
            intent.putExtra("MediaUrl", avatarUrl);

            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                // The toolbar's up arrow goes through onBackPressed so the result intent is set
                // here too.
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * The scroll listener's page value becomes pageNo; isRefreshing false keeps existing rows and
     * restores the scroll position after insertion.
     */
    public void customLoadMoreDataFromApi(int offset) {
        if (mScope != null) {

            // Request the next page of comments for this scope
            onLoadMoreItems(new CommentParam(mScope.getId(), offset, mPageSize, false));

        }
    }

    private void onLoadMoreItems(CommentParam commentParam) {
        getMediaComments(commentParam);
    }

    @Override
    public void onBackPressed() {
        // The result carries the 3 most recent comments, the net comment count and the media
        // position. setResult is called before super.onBackPressed, because that call finishes the
        // activity.
        Intent result = new Intent();
        result.putExtra("CommentActivityResult", 0);
        result.putExtra("RecentComments", (ArrayList<Comment>) getRecentComments(3));
        result.putExtra("CommentCount", getCommentCount());
        result.putExtra("CommentMediaPosition", mMediaPosition);
        setResult(RESULT_OK, result);

        super.onBackPressed();
    }

    @Override
    public void onDeleteScopeCommentAsyncTaskFinished(boolean result, long scopeId, long commentId) {}

    /**
     * Matches by text, ignoring case. For example, message "Someone commented on your Event" with
     * collapse_key "scope_comment" returns true; a missing key or an exception returns false.
     */
    private boolean isCommentScopeNotification(Bundle bundle) {
        boolean result = false;

        if (null != bundle) {
            try {
                // check bundle notification text
                String message = bundle.getString("message");
                String from = bundle.getString("collapse_key");

                if (null != message && message.toLowerCase().contains("commented")
                        && message.toLowerCase().contains("event")
                        && null != from && from.toLowerCase().contains("scope")) {
                    result = true;
                }
            }
            catch (Exception e) { }
        }

        return result;
    }

    private void postComment(String body) {
        // From Honeycomb on, execute() runs tasks one after another, so the thread pool lets a
        // post run without waiting behind a running comment fetch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            new PostCommentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{body});

        } else {

            new PostCommentTask().execute(new String[]{body});

        }
    }

    /**
     * Runs only after a successful post. It builds the comment locally with the server's id, the
     * current user's id, name and avatar and the reply target, then clears the input, the reply
     * state and the hint.
     */
    private void updateCommentList(String body, Long newCommentId) {

        if (mCommentText != null) {
            mCommentText.setText("");

            Comment newComment = new Comment();
            newComment.setId(newCommentId);
            newComment.setText(body);
            UserItem user = new UserItem();
            user.setId(mMyId);
            user.setName(mMyName);
            user.setAvatar(mMyAvatar);
            newComment.setUser(user);

            newComment.replyToUser = mReplyUser;
            mReplyUser = null;

            replyCommentId = -1;
            mCommentText.setHint(R.string.comment_activity_comment_hint);

            addNewComment(newComment);
        }


    }

    /**
     * Removes the row and lowers the returned count by one; it does nothing without an item or an
     * adapter.
     */
    private void deleteComment(Comment item) {
        if (item != null && mCommentsListAdapter != null) {
            mCommentsListAdapter.removeComment(item);
            DecrementCommentCount();
        }
    }

    private void addNewComment(Comment comment) {
        if (comment != null && mCommentsListAdapter != null) {
            mCommentsListAdapter.addComment(comment);
            IncrementCommentCount();
        }

        // Scrolls to the bottom even when nothing was added.
        scrollListViewToBottom(mCommentsListView);
    }

    private void addMoreCommentsToHead(List<Comment> list) {
        if (mCommentsListAdapter != null && list != null ) {
            mCommentsListAdapter.addCommentsToTop(list);
        }
    }

    /**
     * mediaId carries the scope id. isRefreshing true means a page-0 result replaces the list and
     * the scroll position is not restored.
     */
    class CommentParam {
        long mediaId;
        int pageNo;
        int pageSize;
        boolean isRefreshing;

        public CommentParam (long mediaId, int pageNo, int pageSize, boolean isRefreshing) {
            this.mediaId = mediaId;
            this.pageNo = pageNo;
            this.pageSize = pageSize;
            this.isRefreshing = isRefreshing;
        }
    }

    /**
     * Uses the same executor choice as postComment, so fetches can run alongside other tasks.
     */
    private void getMediaComments(CommentParam commentParam) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            new GetScopeCommentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new CommentParam[]{commentParam});

        } else {

            new GetScopeCommentsTask().execute(new CommentParam[]{commentParam});

        }

    }

    /**
     * Clones the list so the task's result stays untouched, then flips its order, e.g. [A, B, C]
     * becomes [C, B, A], before it is inserted at the head. A null input returns null, which
     * addMoreCommentsToHead ignores.
     */
    private List<Comment> reverseCommentList(ArrayList<Comment> commentList) {
        List<Comment> list = null;

        if (null != commentList)
        {
            list = (List<Comment>) commentList.clone();
            Collections.reverse(list);
        }

        return list;
    }

    private void scrollListViewToBottom(final ListView listView) {
        // Posted so the selection runs after the adapter change has been applied; failures, such
        // as a missing adapter, are ignored.
        listView.post(new Runnable() {

            @Override
            public void run() {

                try {
                    listView.setSelection(listView.getAdapter().getCount() - 1);
                }
                catch (Exception e) {
                }
            }
        });
    }


    /**
     * Keeps the body in a field so onPostExecute can build the local comment from it.
     */
    private class PostCommentTask extends AsyncTask<String, Void, Long> {
        String comment = "";

        @Override
        protected void onPreExecute() {

            // The dialog and the disabled button happen only when the field holds text, but
            // onPostExecute always dismisses the dialog and re-enables the button.
            if (null != mCommentText && !mCommentText.getText().toString().trim().isEmpty()) {
                showProgressDialog(getResources()
                        .getString(R.string.comment_activity_post_comment));

                mPost.setEnabled(false);
            }
        }

        @Override
        protected Long doInBackground(String... param) {

            // -1 means failure, whether from an empty body, a missing API or an exception. Any
            // other value is taken as the new comment's id.
            Long result = -1L;

            try {
                if (null != mCommentText && !param[0].isEmpty()) {

                    comment = param[0];

                    // replyCommentId is read at send time, so a reply chosen before posting
                    // attaches the comment to that comment.
                    result = pantoOperations.addScopeComment(mScope.getId(), comment, replyCommentId);
                }
            }
            catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                result = -1L;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Long result) {

            if (result != -1) {

                updateCommentList(comment, result);

            } else {

                Toast.makeText(ScopeForumActivity.this,
                        R.string.comment_failed, Toast.LENGTH_SHORT).show();
            }

            dismissProgressDialog();
            mPost.setEnabled(true);
        }

    }

    /**
     * Copies the mode and page from its parameter so onPostExecute knows whether to clear the list
     * and whether to restore the scroll position.
     */
    private class GetScopeCommentsTask extends AsyncTask<CommentParam, Void, List<Comment>> {

        private int currentPage = 0;
        private boolean isRefreshing = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<Comment> doInBackground(CommentParam... param) {

            List<Comment> comments = null;

            try {

                    isRefreshing = param[0].isRefreshing;
                    currentPage = param[0].pageNo;

                    // With no API the result stays null, and onPostExecute ignores it.
                    if (pantoOperations != null)
                        comments = pantoOperations.getScopeComments(param[0].mediaId, param[0].pageNo, param[0].pageSize);

                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }

            return comments;
        }

        @Override
        protected void onPostExecute(List<Comment> comments) {

            // An empty or failed page changes nothing; in particular, a refresh does not clear the
            // list in that case.
            if (null != comments && !comments.isEmpty() && mCommentsListView != null) {
                int firstPos = mCommentsListView.getFirstVisiblePosition();
                // The list is cleared only for a page-0 refresh, so a refresh can replace the
                // thread but never empty it.
                if (isRefreshing && currentPage == 0 && mCommentsListAdapter != null ) {
                    mCommentsListAdapter.clear();
                }

                addMoreCommentsToHead(reverseCommentList((ArrayList<Comment>) comments));

                // Refresh doesn't need to move position back
                if (!isRefreshing)
                    mCommentsListView.setSelection(comments.size() + firstPos - 1);
            }
        }
    }

    private void hideSoftKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Uses the comment field's window token, so it needs mCommentText to be set, which
        // onCreate does before any call.
        imm.hideSoftInputFromWindow(mCommentText.getWindowToken(), 0);

        // ALWAYS_HIDDEN keeps the keyboard closed when the window regains focus, not just at this
        // moment.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard even though the field may not have focus.
        imm.showSoftInput(mCommentText, InputMethodManager.SHOW_FORCED);
    }

    private long getCommentCount() {
        return mCommentCount;
    }

    protected void IncrementCommentCount() {
        mCommentCount++;
    }

    protected void DecrementCommentCount() {
        mCommentCount--;
    }

    private List<Comment> getRecentComments(int count) {
        // Returns null when there is no adapter; onBackPressed then puts a null list extra.
        return mCommentsListAdapter == null ? null : mCommentsListAdapter.getRecentComments(count);
    }

    /**
     * Height of the visible window frame, which shrinks when the keyboard covers part of it. For
     * example, top 72 and bottom 1100 give 1028.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return (r.bottom - r.top);
    }

}
