/*
 * Shows and edits the comment thread of one media item, using list data from the server and extras
 * passed in by the calling screen. Pages of older comments are fetched by GetMediaCommentsTask
 * when the reverse endless scroll listener asks for them, and are inserted at the top of the
 * adapter. New comments are sent by PostCommentTask and added to the bottom locally. Swipe actions
 * reply to or delete rows, and the shared reply state ends up in the next post. A local broadcast
 * receiver refreshes the first page when a matching push notification arrives. On back press, the
 * running comment count and recent comments are returned to the caller.
 */
package com.jalnotix.android.activity.comment;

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
import com.jalnotix.android.R;
import com.jalnotix.android.activity.AsyncAppCompatWithTransitionActivity;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.asynctask.PantoAsyncTasks;
import com.jalnotix.android.asynctask.PantoDeleteImageCommentAsyncTaskCallback;
import com.jalnotix.android.customview.ControlPanel;
import com.jalnotix.android.customview.ListView.SwipeMenuListView.SwipeMenu;
import com.jalnotix.android.customview.ListView.SwipeMenuListView.SwipeMenuCreator;
import com.jalnotix.android.customview.ListView.SwipeMenuListView.SwipeMenuItem;
import com.jalnotix.android.customview.ListView.SwipeMenuListView.SwipeMenuListView;
import com.jalnotix.android.instgram.InstagramActivityApp;
import com.jalnotix.android.instgram.InstagramMessageType;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Comment;
import com.jalnotix.shared.dto.ImageInfo;
import com.jalnotix.shared.dto.UserItem;
import com.jalnotix.utils.EndlessAdapterView.EndlessReverseScrollListener;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommentActivity extends AsyncAppCompatWithTransitionActivity implements
        PantoDeleteImageCommentAsyncTaskCallback {
    /**
     * Static and shared by every instance, so other code can read it: false from onResume until
     * onStop, and true otherwise (including before the first resume).
     */
    public static Boolean inBackground = true;
    private View mChildOfContent;
    /**
     * Last visible-frame height seen by the global layout listener. It starts at 0, so the first
     * layout pass always counts as a change.
     */
    private int usableHeightPrevious;
    private Toolbar mToolbar;
    private ImageView mBlurBackground;
    private TextView mPost;
    private ListView mCommentsListView;
    private EditText mCommentText;
    private CommentsListViewAdapter mCommentsListAdapter;
    private ArrayList<Comment> mComments;
    private int mMediaPosition = 0;
    private long mMediaId = 0;
    private String mMyIdString;
    private long mMyId;
    private String mMyName;
    private String mMyAvatar;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptionsBlurBackground;
    private DisplayImageOptions mDisplayOptionsAvatar;
    private ImageInfo mMediaDetails;
    private boolean mShowSoftKeyboard = true;
    private ArrayList<String> mAvatarUrl = new ArrayList<String>();
    private ArrayList<String> mUsername = new ArrayList<String>();
    private ArrayList<String> mComment = new ArrayList<String>();
    /**
     * Starts from the caller's "CommentCount" extra and is then changed only by local posts and
     * deletes. It is never re-read from the server, and it goes back to the caller in
     * onBackPressed.
     */
    private long mCommentCount = 0;
    /**
     * Page size for every comments request, both scroll-triggered pages and the notification
     * refresh of page 0.
     */
    private int mPageSize = 50;
    private BroadcastReceiver mNotificationReceiver;
    private boolean mNotificationReceiverRegistered = false;
    private PantoOperations pantoOperations;
    private PantoAsyncTasks pat;
    private InstagramActivityApp instaObj;
    /**
     * Holds the first positive root-minus-visible height difference seen; after that it keeps that
     * value.
     */
    private int mHeightDifference = 0;
    /**
     * Id of the comment being replied to, sent with the next post; -1 means a plain comment. It is
     * reset, together with mReplyUser, after a successful post or a delete action.
     */
    private long replyCommentId = -1;
    private UserItem mReplyUser = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If there is no primary connection, this throws; pantoOperations and pat then stay
            // null. The load, post and delete paths each handle that differently: no data, a
            // failed post, or a skipped server delete.
            pantoOperations = getApplicationContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
            pat = new PantoAsyncTasks(pantoOperations);
        } catch (Exception e) {
            Log.e(TAG, "Could not get the primary connection", e);
        }

        this.setContentView(R.layout.comment_list_activity_layout);

        Intent intent = getIntent();
        mMediaDetails = (ImageInfo) intent.getSerializableExtra("MediaDetails");
        // Each numeric or boolean extra falls back to the field's current initial value when the
        // caller did not supply it.
        mMediaPosition = intent.getIntExtra("MediaPosition", mMediaPosition);
        mMediaId = intent.getLongExtra("MediaId", mMediaId);
        mAvatarUrl = intent.getStringArrayListExtra("AvatarUrl");
        mUsername = intent.getStringArrayListExtra("Commenter");
        mComment = intent.getStringArrayListExtra("Comment");
        mMyIdString = intent.getStringExtra("UserId");
        mMyName = intent.getStringExtra("MyName");
        mMyAvatar = intent.getStringExtra("MyAvatarUrl");
        mCommentCount = intent.getLongExtra("CommentCount", mCommentCount);
        mShowSoftKeyboard = intent.getBooleanExtra("showSoftKeyboard", mShowSoftKeyboard);

        // The caller's "UserId" string wins, and it must be numeric or Long.valueOf throws.
        // Otherwise the id is read from preferences, where -1 means no stored user. That value
        // decides which rows get a delete action.
        if (mMyIdString == null) {
            mMyId = this.getSharedPreferences("JalnoTixPrefsFile", Context.MODE_PRIVATE)
                    .getLong("UserId", -1);
        } else {
            mMyId = Long.valueOf(mMyIdString);
        }

        // Called before any view lookup; what it binds is defined outside this class.
        initServiceBinding();

        // Avatars are cached in memory and on disk as RGB_565. The blurred background is cached
        // only on disk and decoded with power-of-two downsampling.
        mImageLoader = ScopeImageUtils.getImageLoader(getBaseContext());

        // Used for avatar
        mDisplayOptionsAvatar = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_default)
                .showImageForEmptyUri(R.drawable.avatar_default).showImageOnFail(R.drawable.avatar_default)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true).displayer(new SimpleBitmapDisplayer()).handler(new Handler()).build();

        // Used for blur background
        mDisplayOptionsBlurBackground = new DisplayImageOptions.Builder().showImageOnLoading(R.color.lightergray)
                .showImageForEmptyUri(R.color.lightergray).showImageOnFail(R.color.lightergray)
                .resetViewBeforeLoading(false)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true).displayer(new SimpleBitmapDisplayer())
                .handler(new Handler()).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mBlurBackground = (ImageView) findViewById(R.id.media_comment_blur_background);
        mCommentsListView = (SwipeMenuListView) findViewById(R.id.single_media_section_comment_comments);
        mPost = (TextView) findViewById(R.id.comment_post);
        mCommentText = (EditText) findViewById(R.id.comment_text);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_action_previous_item);
        mToolbar.setTitleTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
        getSupportActionBar().setTitle(getResources().getString(R.string.comment_activity_title));

        // Plain text input with the first letter of each sentence capitalised.
        mCommentText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        FrameLayout content = (FrameLayout) findViewById(android.R.id.content);
        // The first child of the content frame is the activity's root layout, and its visible
        // frame is what computeUsableHeight measures.
        mChildOfContent = content.getChildAt(0);
        // listen to keyboard display event
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The work only runs when the visible height really changed, which stops
                        // repeated layout passes from scrolling again and again.
                        int usableHeightNow = computeUsableHeight();
                        if (usableHeightNow != usableHeightPrevious) {
                            // The root view height is the full window height, so the difference is
                            // the space covered by the keyboard or system bars.
                            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
                            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
                            /*
                             * there will be a scenario that usableHeightNow is
                             * smaller than usableHeightPrevious which means we
                             * shouldn't record mHeightDifference
                             */
                            if (mHeightDifference == 0 && heightDifference > 0) {
                                mHeightDifference = heightDifference;
                            }

                            // A quarter of the root height is the keyboard threshold. Example:
                            // root 1920 and visible 1100 give a difference of 820, which is more
                            // than 480, so the list jumps to its last row. Visible 1800 gives 120,
                            // so nothing happens.
                            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                                // keyboard probably just became visible
                                if (mCommentsListView != null) {
                                    mCommentsListView.setSelection(mCommentsListView.getAdapter().getCount() - 1);
                                }
                            }
                            // Asks for a new layout so the content fits the new visible height,
                            // then records the height so the next pass can compare against it.
                            mChildOfContent.requestLayout();
                            usableHeightPrevious = usableHeightNow;
                        }

                    }
                });

        // When the caller passes showSoftKeyboard=false, the window is also set to keep the
        // keyboard always hidden (see hideSoftKeyboard).
        if (!mShowSoftKeyboard) {
            hideSoftKeyboard();
        }

        mPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (mCommentText != null) {
                    String comment = mCommentText.getText().toString().trim();
                    // Whitespace-only input counts as empty and shows a toast instead of posting;
                    // the trimmed text is what gets sent.
                    if (!TextUtils.isEmpty(mCommentText.getText().toString().trim()))
                        postComment(comment);
                    else {
                        Toast.makeText(CommentActivity.this, R.string.empty_comment, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        
        // This listener is the only path in the shown code that triggers comment loading, apart
        // from the notification refresh.
        mCommentsListView.setOnScrollListener(new EndlessReverseScrollListener() {

			@Override
			public void onLoadMoreAppend(int page, int totalItemsCount) {
			}

			@Override
			public void onLoadMoreInsert(int page, int totalItemsCount) {
				// The page number chosen by the listener is passed straight on as the server page.
				customLoadMoreDataFromApi(page);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Hides the keyboard as soon as the user starts dragging the list, so the rows are
				// not half covered.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					hideSoftKeyboard();
				}
			}

		});

        // Swipe menu
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Runs for each row. "Reply" is always added first (index 0), and "delete" is added
            // second (index 1) only when the row's author id equals mMyId.
            @Override
            public void create(SwipeMenu menu, int position) {
                // create "reply" item
                SwipeMenuItem replyItem = new SwipeMenuItem(CommentActivity.this);
                // set item background
                replyItem.setBackground(new ColorDrawable(Color.parseColor("#bababa")));
                // set item width
                replyItem.setWidth(ScopeUtils.convertDpToPixel(60, getBaseContext()));
                replyItem.setTitle(R.string.reply);
                replyItem.setTitleSize(14);
                replyItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(replyItem);

                /**
                 * Show the delete menu item if that comment's user id is mine
                 */
                if (mCommentsListAdapter != null) {
                    Comment comment = (Comment) mCommentsListAdapter.getItem(position);
                    // Comparing a stored -1 id with any real author id fails, so no delete item
                    // appears when the user id is unknown.
                    if (comment != null && mMyId == comment.getUser().getId()) {
                        // create "delete" item
                        SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                        // set item background
                        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                        // set item width
                        deleteItem.setWidth(ScopeUtils.convertDpToPixel(60, getBaseContext()));
                        deleteItem.setTitle(R.string.comment_activity_delete_comment);
                        deleteItem.setTitleSize(14);
                        deleteItem.setTitleColor(Color.WHITE);
                        // add to menu
                        menu.addMenuItem(deleteItem);
                    }
                }
            }
        };

        // set creator
        ((SwipeMenuListView) mCommentsListView).setMenuCreator(creator);

        ((SwipeMenuListView) mCommentsListView)
                .setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                        // Delete is matched either by position 1 or by its title. Clearing the
                        // reply state first means a pending reply never gets attached to a later
                        // post.
                        if (index == 1 || getString(R.string.comment_activity_delete_comment).equals(menu.getMenuItem(index).getTitle())) {
                            replyCommentId = -1;
                            mReplyUser = null;
                            mCommentText.setHint(R.string.comment_activity_comment_hint);

                            // delete a comment
                            if (mCommentsListAdapter != null) {
                                Comment comment = (Comment) mCommentsListAdapter.getItem(position);
                                if (comment != null) {
                                    // The server delete (skipped if pat is null) and the local
                                    // removal run together. The list and count change without
                                    // waiting for the async result, whose callback does nothing.
                                    deleteImageComment(mMediaId, comment.getId());
                                    deleteComment(comment);
                                }
                            }
                        } else if (getString(R.string.reply).equals(menu.getMenuItem(index).getTitle())) {
                            // reply a comment
                            if (mCommentsListAdapter != null) {
                                Comment comment = (Comment) mCommentsListAdapter.getItem(position);
                                if (comment != null) {
                                    // Stores the target for the next post; PostCommentTask reads
                                    // replyCommentId on its background thread when it sends the
                                    // comment.
                                    replyCommentId = comment.getId();
                                    mReplyUser = comment.getUser();
                                    showSoftKeyboard();
                                    // The hint shows the replied-to user's name, inserted into the
                                    // format string; updateCommentList restores the plain hint
                                    // after a post.
                                    mCommentText.setHint(String.format(getString(R.string.format_reply_hint),
                                            mReplyUser.getName()));

                                }
                            }
                        }

                        return false;
                    }
                });

        mComments = new ArrayList<Comment>();
        // The adapter is created last, so until then the swipe creator's null check skips the
        // delete item.
        mCommentsListAdapter = new CommentsListViewAdapter(this, mComments, mDisplayOptionsAvatar);
        if (mCommentsListView != null)
            mCommentsListView.setAdapter(mCommentsListAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        inBackground = false;

        // Register broadcast receiver to receive incoming notifications
        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Bundle bundle = intent.getBundleExtra("GCMNotificationBundle");
                // Any non-empty notification raises the panel's notification flag. Only
                // comment-on-photo notifications also reload page 0 with refreshing set, which
                // replaces the list contents.
                if (!bundle.isEmpty()) {
                    ControlPanel.setHasNotification(true);

                    if (isCommentPhotoNotification(bundle))
                        onLoadMoreItems(new CommentParam(mMediaId, 0, mPageSize, true));
                }
            }
        };

        // Now register the receiver.
        try {
            if (mNotificationReceiver != null) {
                LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver,
                        new IntentFilter("GCMNotification"));
                // The flag lets onPause unregister only a receiver that was really registered.
                mNotificationReceiverRegistered = true;
            }
        } catch (Exception potentialError) {
            // Register not successful
        }
    }

    public void onStart() {
        super.onStart();
        // Opens an analytics session on each start; onStop closes it.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    public void onStop() {
        super.onStop();
        inBackground = true;
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mNotificationReceiver != null && mNotificationReceiverRegistered) {
            // Remove receiver from receiving incoming notifications and
            // release it.
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);

                // Dropping the reference, together with the flag, keeps a second pause from
                // unregistering again.
                mNotificationReceiver = null;
                mNotificationReceiverRegistered = false;
            } catch (IllegalArgumentException ile) {
                // nothing to unregister if exception happens
            }
        }
    }

    @Override
    protected void onDestroy() {
        hideSoftKeyboard();
        super.onDestroy();
    }

    public void onClickAvatar(int position) {
        // Each link in the chain is checked so that a row without a user or id opens nothing. The
        // position must still be a valid index in mComments.
        if (mComments != null && mComments.get(position) != null && mComments.get(position).getUser() != null
                && mComments.get(position).getUser().getId() != null) {
            long userId = mComments.get(position).getUser().getId();
            String avatarUrl = mComments.get(position).getUser().getAvatar();
            Intent intent = new Intent();
            intent.setClass(getBaseContext(), MeActivity.class);
            // The profile screen receives the author's id as a long and the avatar URL as
            // "MediaUrl".
            intent.putExtra("UserId", userId);
            intent.putExtra("MediaUrl", avatarUrl);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            // The toolbar up arrow goes through onBackPressed, so it also returns the result
            // extras.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    public void customLoadMoreDataFromApi(int page) {
        // Send an API request to retrieve appropriate paginated data
        onLoadMoreItems(new CommentParam(mMediaId, page, mPageSize, false));
    }

    /**
     * Both the scroll paging and the notification refresh go through here to a fresh
     * GetMediaCommentsTask.
     */
    private void onLoadMoreItems(CommentParam commentParam) {
        // Load more item
        getMediaComments(commentParam);
    }

    @Override
    public void onBackPressed() {
        Intent _result = new Intent();
        _result.putExtra("CommentActivityResult", 0);
        // The cast is needed because putExtra only accepts a Serializable list, and ArrayList is
        // one. It relies on the adapter returning an ArrayList of Serializable comments, three at
        // most.
        _result.putExtra("RecentComments", (ArrayList<Comment>) getRecentComments(3));
        _result.putExtra("CommentCount", getCommentCount());
        // The position lets the caller know which media item the returned count and comments
        // belong to.
        _result.putExtra("CommentMediaPosition", mMediaPosition);
        setResult(RESULT_OK, _result);
        super.onBackPressed();
    }

    @Override
    public void onDeleteImageCommentAsyncTaskFinished(boolean result, long imageId, long commentId) {
    }

    class CommentParam {
        /**
         * Value object passed to GetMediaCommentsTask. pageNo 0 together with isRefreshing true
         * means "replace the list with the newest page".
         */
        long mediaId;
        int pageNo;
        int pageSize;
        boolean isRefreshing;

        public CommentParam(long mediaId, int pageNo, int pageSize, boolean isRefreshing) {
            this.mediaId = mediaId;
            this.pageNo = pageNo;
            this.pageSize = pageSize;
            this.isRefreshing = isRefreshing;
        }
    }

    private class GetMediaCommentsTask extends AsyncTask<CommentParam, Void, List<Comment>> {
        /**
         * Copied from the parameter in doInBackground so onPostExecute, which runs on the UI
         * thread, can tell a refresh from paging.
         */
        private int currentPage = 0;
        private boolean isRefreshing = false;

        // onPreExecute, implicit invoke by the client, run in
        // the callers thread
        @Override
        protected void onPreExecute() {
        }

        // doInBackground, use to execute request, run in its
        // own thread
        @Override
        protected List<Comment> doInBackground(CommentParam... params) {
            List<Comment> commentsList = null;
            try {
                isRefreshing = params[0].isRefreshing;
                currentPage = params[0].pageNo;
                if (pantoOperations != null) {
                    // Leaves the result null when there is no connection or the call throws, and
                    // onPostExecute then does nothing.
                    commentsList = pantoOperations.getImageComments(params[0].mediaId, params[0].pageNo,
                            params[0].pageSize);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
            }

            return commentsList;
        }

        // onPostExecute, implicit invoke by client after
        // processing the result, run in the callers
        // thread
        @Override
        protected void onPostExecute(List<Comment> commentsList) {
            if (commentsList == null || commentsList.isEmpty()) {
                return;
            }

            // The first visible row is read before the insert, so the view can be moved back
            // afterwards.
            int firstPos = mCommentsListView.getFirstVisiblePosition();

            /**
             * Clear old data first if Refresh is pressed
             */
            if (isRefreshing && currentPage == 0 && mCommentsListAdapter != null) {
                mCommentsListAdapter.clear();
            }

            // The fetched page is reversed into a copy before it goes at the head of the adapter,
            // so the order at the top is flipped from the order the server returned.
            addMoreCommentsToHead(reverseCommentList((ArrayList<Comment>) commentsList));

            /**
             * If not refreshing, keep the previously visible comment in view
             */
            if (!isRefreshing) {
                // Moves by the number of inserted rows, minus one. Example: firstPos 0 with 50 new
                // rows selects row 49, the last inserted one, which sits just above the row that
                // was on top before.
                mCommentsListView.setSelection(firstPos + commentsList.size() - 1);
            }
        }
    }

    private class PostCommentTask extends AsyncTask<String, Void, Long> {
        /**
         * Keeps the posted text for onPostExecute, which builds the local comment from it.
         */
        String comment = "";

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown and the button disabled only if the box still has text.
            // onPostExecute re-enables the button in every case.
            if (mCommentText != null && !mCommentText.getText().toString().trim().isEmpty()) {
                showProgressDialog(getResources().getString(R.string.comment_activity_post_comment));
                mPost.setEnabled(false);
            }
        }

        @Override
        protected Long doInBackground(String... params) {
            Long commentId = -1L;
            try {
                if (mCommentText != null && !params[0].isEmpty()) {
                    comment = params[0];
                    // Returns the new comment's server id. A null pantoOperations throws here,
                    // which the catch turns into -1.
                    commentId = pantoOperations.comment(mMediaId, comment, replyCommentId);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage(), e);
                commentId = -1L;
            }
            return commentId;
        }

        @Override
        protected void onPostExecute(Long result) {
            // -1 is the failure marker for both an exception and a skipped post. Any other value
            // becomes the id of the locally added comment.
            if (result != -1) {
                updateCommentList(comment, result);
            } else {
                Toast.makeText(CommentActivity.this, R.string.comment_failed, Toast.LENGTH_SHORT).show();
            }
            dismissProgressDialog();
            mPost.setEnabled(true);
        }

    }

    private boolean isCommentPhotoNotification(Bundle bundle) {
        boolean result = false;
        if (bundle != null) {
            try {
                String message = bundle.getString("message");
                String collapse_key = bundle.getString("collapse_key");
                // The match ignores case and needs three things: the message contains both
                // "commented" and "photo", and the collapse key contains "scope". Example: "Ann
                // commented on your photo" with the key "scope_comment" matches; a null message or
                // key does not.
                if (message != null && message.toLowerCase().contains("commented") && message.toLowerCase().contains("photo")
                        && collapse_key != null && collapse_key.toLowerCase().contains("scope")) {
                    result = true;
                }
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

    private void postComment(String comment) {
        // On newer platforms the task runs on the thread-pool executor, so it does not queue
        // behind other AsyncTasks on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new PostCommentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[] { comment });
        else
            new PostCommentTask().execute(new String[] { comment });
    }

    private void updateCommentList(String comment, Long commentId) {
        if (mCommentText != null) {
            // The input is cleared only after the server accepted the post, so a failed post
            // leaves the text in place to retry.
            mCommentText.setText("");
            Comment newComment = new Comment();
            newComment.setId(commentId);
            newComment.setText(comment);

            UserItem userItem = new UserItem();
            // The local copy uses the current user's id, name and avatar from the intent extras,
            // so it can show before any reload.
            userItem.setId(mMyId);
            userItem.setName(mMyName);
            userItem.setAvatar(mMyAvatar);

            newComment.setUser(userItem);

            // Copies the reply target into the comment and then clears the reply state, so the
            // next post is a plain comment again.
            newComment.replyToUser = mReplyUser;
            mReplyUser = null;

            replyCommentId = -1;
            mCommentText.setHint(R.string.comment_activity_comment_hint);

            addNewComment(newComment);
        }
    }

    private void deleteComment(Comment comment) {
        if (comment != null && mCommentsListAdapter != null) {
            // The removal and count update happen only when both the comment and the adapter
            // exist.
            mCommentsListAdapter.removeComment(comment);

            DecrementCommentCount();
        }
    }

    private void addNewComment(Comment newComment) {
        if (newComment != null && mCommentsListAdapter != null) {
            mCommentsListAdapter.addComment(newComment);

            IncrementCommentCount();
        }
        // Scrolls to the bottom even if nothing was added, so the user lands on the newest row.
        scrollListViewToBottom(mCommentsListView);
    }

    private void addMoreCommentsToHead(List<Comment> commentsList) {
        mCommentsListAdapter.addCommentsToTop(commentsList);
    }

    private void getMediaComments(CommentParam commentParam) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            new GetMediaCommentsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentParam);
        else
            new GetMediaCommentsTask().execute(commentParam);
    }

    private List<Comment> reverseCommentList(ArrayList<Comment> list) {
        // Reverses a shallow copy made by clone, so the task's list keeps its order and the same
        // Comment objects are shared.
        List<Comment> reverseComments = (List<Comment>) list.clone();
        Collections.reverse(reverseComments);
        return reverseComments;
    }

    private void scrollListViewToBottom(final ListView listView) {
        // The selection is posted so it runs after the list has taken in the adapter change;
        // otherwise the count could still be the old one.
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                listView.setSelection(listView.getAdapter().getCount() - 1);
            }
        });
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCommentText.getWindowToken(), 0);
        // Setting the window to always hidden also stops the keyboard from coming back when the
        // window regains focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // A forced show opens the keyboard even without a user tap on the field, which the reply
        // action relies on.
        imm.showSoftInput(mCommentText, InputMethodManager.SHOW_FORCED);
    }

    private long getCommentCount() {
        return mCommentCount;
    }

    protected void IncrementCommentCount() {
        mCommentCount++;
    }

    protected void DecrementCommentCount() {
        // Has no lower bound, so the count can go below zero if the starting extra was smaller
        // than the number of local deletes.
        mCommentCount--;
    }

    private List<Comment> getRecentComments(int size) {
        return mCommentsListAdapter.getRecentComments(size);
    }

    public void deleteImageComment(long mediaId, long commentId) {
        // Without a connection the server delete is skipped, while the caller still removes the
        // row locally.
        if (pat != null)
            pat.deleteImageComment(this, mediaId, commentId);
    }

    /**
     * ---------------- Instagram-related Operations-------------------
     **/
    public void commentMediaOnInstagram(final ImageInfo imageInfo, final String comment) {
        // Comments only on media that is not yet liked and has an owner. The text is the comment,
        // a space, the owner's name and a fixed suffix.
        InstagramActivityApp.OAuthAuthenticationListener callback = new InstagramActivityApp.OAuthAuthenticationListener() {
            @Override
            public void onSuccess(int messageType) {
                if (imageInfo == null || instaObj == null)
                    return;
                final String mediaId = imageInfo.getSourceMediaId();
                // After authorization or an info fetch, the comment is sent only when the media
                // has a non-empty source id.
                if ((messageType == InstagramMessageType.WHAT_FETCH_INFO || messageType == InstagramMessageType.WHAT_AUTHORIZED)
                        && (mediaId != null && !mediaId.isEmpty())) {
                    // Only comment on pictures that are not liked yet
                    if (imageInfo.getStats() != null && !imageInfo.getStats().isLiked() && imageInfo.getOwner() != null) {
                        // Comment
                        instaObj.commentMedia(mediaId, comment + " " + imageInfo.getOwner().getName() + "@example_app");
                    }
                }
            }

            @Override
            public void onSuccessLiked() {
            }

            @Override
            public void onFail(String error) {
            }
        };

        // The first call only creates the client with the callback, and the comment is sent from
        // onSuccess. Later calls comment directly, but only while a session is active.
        if (instaObj == null) {
            instaObj = new InstagramActivityApp(this, callback);
        } else {
            if (InstagramActivityApp.getActiveSession() != null && imageInfo != null && imageInfo.getSourceMediaId() != null) {
                // Only comment on pictures that are not liked yet
                if (imageInfo.getStats() != null && !imageInfo.getStats().isLiked() && imageInfo.getOwner() != null) {
                    instaObj.commentMedia(imageInfo.getSourceMediaId(),
                            comment + " " + imageInfo.getOwner().getName() + "@example_app");
                }
            }
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // The height of the visible window frame; it shrinks when the keyboard covers part of the
        // window.
        return (r.bottom - r.top);
    }
}
