/*
 * Shows and edits the comments of the one Scope passed in the "Scope" argument. Creating the view
 * loads page 0 in the background, and each load-more request from the list fetches the next page.
 * A switch toggles between the reading list and a write box. Posting, replying and deleting each
 * run as a background task against the connection's API, then update mDataList, the list the
 * adapter shows, on the main thread. The user's id, name and avatar are read from shared
 * preferences in onCreate; they build the locally shown comment after a post and tell the adapter
 * whether the viewer owns the scope.
 */
package com.jalnotix.android.prepare.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jcodecraeer.xrecyclerview.CustomLoadingFooter;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.adapter.CommentRecyclerAdapter;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Comment;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.UserItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentFragment extends Fragment implements View.OnClickListener{

    /**
     * Created on first use and reused for later posts.
     */
    private ProgressDialog mProgressDialog;
    private ScopeUserSharedPreference mScopeUserSharedPreference;
    /**
     * Stays null if the connection lookup fails in onCreate. Each task then throws inside its try
     * block and ends as an empty load, a failed post or a failed delete.
     */
    private PantoOperations pantoOperations;

    //view
    private XRecyclerView mXRecyclerView;
    private Context mContext;
    private View commentWriteLayout ;
    private View commentShowLayout;
    private EditText mEditText;
    private TextView commentCountView;
    private View closeHandlerView;

    //data
    private int mPageIndex = 0;
    private Scope mScope;
    private CommentRecyclerAdapter mAdapter;
    /**
     * Owned by this fragment and handed by reference to the adapter, so every change to it is
     * followed by notifyDataSetChanged.
     */
    private ArrayList<Comment> mDataList = new ArrayList<>();

    private long mMyUserId;
    private String mMyUserName;
    private String mMyAvatar;
    /**
     * The comment being answered, or null for a new top-level comment. It is cleared whenever the
     * write box closes.
     */
    private Comment replyComment = null;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Runs after mContext is set, because the preferences may need the context to initialise.
        initSharedPreference();
        if (getArguments() != null) {
            mScope = (Scope) getArguments().getSerializable("Scope");
        }
        // A failure here is only logged, and the fragment still builds its view.
        try {
            pantoOperations = MainApplication.getContext().getConnectionRepository().
                    findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_comment, null);
        // Without a Scope no views are wired and no load starts.
        if(mScope != null){
            initView(mView);
            // Resetting the page and the rows makes a recreated view start from the first page
            // instead of appending to the old rows.
            mPageIndex = 0;
            mDataList.clear();
            new GetCommentTask().execute();
        }
        return mView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.view_comment_cancel:
                // Asks for confirmation before leaving write mode. Confirming discards the typed
                // text and the reply target through changeMode(false).
                new AlertDialog.Builder(mContext)
                        .setMessage(R.string.cancel_edit)
                        .setPositiveButton(R.string.crop__done,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        changeMode(false);
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();

                break;
            case R.id.view_comment_sure://提交评论
                // Text of only whitespace counts as empty, but a non-empty comment is posted
                // untrimmed.
                if (TextUtils.isEmpty(mEditText.getText().toString().trim())) {
                    Toast.makeText(mContext, R.string.empty_comment, Toast.LENGTH_SHORT).show();
                } else {
                    new PostCommentTask().execute(mEditText.getText().toString());
                }
                break;
            case R.id.tv_to_comment:
                changeMode(true);
                break;
            case R.id.iv_close_fragment:
                // Closing is delegated to ScopeMineActivity; inside any other activity the tap
                // does nothing.
                if(getActivity() instanceof ScopeMineActivity){
                    ((ScopeMineActivity) getActivity()).removeCommentFragment();
                }
                break;
        }
    }

    /**
     * Switches between the list with its close button and the write box. Entering write mode
     * builds the hint from replyComment, so the reply target must be set first. Leaving it hides
     * the keyboard and clears both the text and the reply target.
     */
    private void changeMode(boolean isWriteMode) {
        commentShowLayout.setVisibility(isWriteMode ? View.GONE : View.VISIBLE);
        commentWriteLayout.setVisibility(isWriteMode ? View.VISIBLE : View.GONE);
        closeHandlerView.setVisibility(isWriteMode ? View.GONE : View.VISIBLE);
        if(isWriteMode) {
            if (replyComment == null) {
                mEditText.setHint(R.string.hint_comment);
            } else {
                // For a reply, the reply-hint format is filled with the name of the user being
                // answered.
                mEditText.setHint(String.format(getString(R.string.format_reply_hint), replyComment.getUser().getName()));
            }
            mEditText.requestFocus();
            showSoftKeyboard();
        } else {
            hideSoftKeyboard();
            replyComment = null;
            mEditText.setText(null);
        }
    }

    public void showProgressDialog(CharSequence message)
    {
        // The dialog is built once and only its message changes between calls.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    public void dismissProgressDialog()
    {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void hideSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    private void showSoftKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
    }

    private void initView(View mView) {
        ((TextView)mView.findViewById(R.id.tv_title)).setText("【" + mScope.getCaption() + "】");
        commentCountView = ((TextView)mView.findViewById(R.id.tv_comment_count));

        commentWriteLayout  = mView.findViewById(R.id.ll_comment_container);

        commentShowLayout  = mView.findViewById(R.id.ll_show_comment_layout);
        closeHandlerView = mView.findViewById(R.id.iv_close_fragment);

        mEditText = (EditText)mView.findViewById(R.id.et_comment);
        //cancel
        mView.findViewById(R.id.view_comment_cancel).setOnClickListener(this);
        //sure
        mView.findViewById(R.id.view_comment_sure).setOnClickListener(this);
        //to comment
        mView.findViewById(R.id.tv_to_comment).setOnClickListener(this);
        //close commentFragment
        mView.findViewById(R.id.iv_close_fragment).setOnClickListener(this);


        initRecyclerView(mView);
    }

    private void initRecyclerView(View mView) {
        mXRecyclerView = (XRecyclerView)mView.findViewById(R.id.rv_comment);

        mXRecyclerView.setHasFixedSize(true);
        // Only loading more at the bottom is used. Pull-to-refresh is off, so the list is never
        // reloaded from page 0 while it is shown.
        mXRecyclerView.setPullRefreshEnabled(false);

        mXRecyclerView.setFootView(new CustomLoadingFooter(mContext));
        mXRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        mAdapter = new CommentRecyclerAdapter(mContext, mDataList);
        // Compares the stored user id with the scope owner's id as long values. For example, user
        // 42 viewing a scope owned by 42 gets owner mode in the adapter.
        mAdapter.setIsOwnScope(mMyUserId == mScope.getOwner().getId().longValue());
        mAdapter.setItemOperationListener(mItemOperationListener);
        mXRecyclerView.setAdapter(mAdapter);

        mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                mPageIndex++;
                new GetCommentTask().execute();
            }
        });
    }
    private void initSharedPreference() {
        mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
        if (!ScopeUserSharedPreference.isInitialized()) {
            mScopeUserSharedPreference.init(mContext);
        }
        mMyUserId = mScopeUserSharedPreference.getUserId();
        mMyUserName = mScopeUserSharedPreference.getUserName();
        mMyAvatar = mScopeUserSharedPreference.getUserAvatar();
    }


    private CommentRecyclerAdapter.OnItemOperationListener mItemOperationListener =
            new CommentRecyclerAdapter.OnItemOperationListener() {
        @Override
        public void onReplyClick(Comment comment) {
            // The reply target is set before changeMode so the hint can name the user being
            // answered.
            replyComment = comment;
            changeMode(true);
        }

        @Override
        public void onDeleteClick(final Comment comment) {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.delete_comment_item)
                    .setPositiveButton(R.string.crop__done,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The row and the count change only once the server confirms
                                    // the delete.
                                    new DeleteCommentTask(comment).execute(comment.getId());
                                }
                            })
                    .setNegativeButton(R.string.cancel, null)
                    .create().show();
        }
    };

    /**
     * Builds the just-posted comment locally instead of reloading: the id comes from the server,
     * the text from the edit box, the time from now and the user from preferences. It must run
     * before changeMode(false), which clears the text and replyComment that it reads.
     */
    private void updateCommentList(Long commentId) {
        Comment newComment = new Comment();
        newComment.setId(commentId);
        newComment.setText(mEditText.getText().toString());
        newComment.setCommentTime(new Date());

        UserItem userItem = new UserItem();
        userItem.setId(mMyUserId);
        userItem.setName(mMyUserName);
        userItem.setAvatar(mMyAvatar);
        newComment.setUser(userItem);
        if(replyComment!=null)
            newComment.replyToUser = replyComment.getUser();

        // New comments go first at position 0. The count comes from the list size, so it counts
        // loaded rows: 50 loaded plus 1 posted shows 51.
        mDataList.add(0, newComment);
        commentCountView.setText(String.format(getString(R.string.format_comment_count), mDataList.size()));
        mAdapter.notifyDataSetChanged();
    }


    private class GetCommentTask extends AsyncTask<Void,Void,List<Comment>> {

        @Override
        protected List<Comment> doInBackground(Void... params) {
            List<Comment> comments = null;
            try {
                // Asks for pages of up to 50 comments at mPageIndex. Any exception is logged and
                // leaves comments null.
                comments = pantoOperations.getScopeComments(mScope.getId(), mPageIndex, 50);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return comments;
        }

        @Override
        protected void onPostExecute(List<Comment> comments) {
            super.onPostExecute(comments);
            // Comments that come after the screen is closed have no view to go to.
            if (!isAdded()) {
                return;
            }

            if (comments != null && comments.size() > 0) {
                mDataList.addAll(comments);
                mAdapter.notifyDataSetChanged();
                mXRecyclerView.refreshComplete();
            } else {
                // An empty page and a failed request (null) both end paging with setNoMore, so
                // after a network error the list stops asking for more pages in this view.
                mXRecyclerView.setNoMore(true);
            }

            // The label shows the number of comments loaded, not a total from the server. With
            // none loaded it falls back to the plain comment label.
            if (mDataList.size() > 0) {
                commentCountView.setText(String.format(getString(R.string.format_comment_count), mDataList.size()));
            } else {
                commentCountView.setText(R.string.comment);
            }
        }
    }
    private class PostCommentTask extends AsyncTask<String, Void, Long>
    {
        @Override
        protected void onPreExecute()
        {
            showProgressDialog(getResources().getString(R.string.comment_activity_post_comment));

        }

        protected Long doInBackground(String... params)
        {
            Long commentId;
            try {
                commentId = pantoOperations.addScopeComment(mScope.getId(), params[0],
                        replyComment==null? -1L : replyComment.getId().longValue());

            } catch (Exception e) {
                e.printStackTrace();
                // -1 doubles as the failure marker that onPostExecute tests for.
                commentId = -1L;
            }
            return commentId;
        }

        protected void onPostExecute(Long result)
        {
            // On success the comment is added locally before the write box closes, because closing
            // clears the text and the reply target that the add reads.
            if (result != -1L) {
                updateCommentList(result);
                changeMode(false);

            } else {
                Toast.makeText(mContext, R.string.comment_failed, Toast.LENGTH_SHORT).show();
            }

            // The progress dialog is dismissed on both the success path and the failure path.
            dismissProgressDialog();
        }

    }

    /**
     * Holds the exact Comment shown in the row so that the same object can be removed from
     * mDataList once the server confirms.
     */
    private class DeleteCommentTask extends AsyncTask<Long, Void, Boolean>
    {
        private final Comment mComment;

        DeleteCommentTask(Comment comment) {
            mComment = comment;
        }

        protected Boolean doInBackground(Long... params)
        {
            // Starts false, so an exception reports failure.
            Boolean result = false;
            try {
                result = pantoOperations.deleteScopeComment(mScope.getId(), params[0]);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(Boolean result)
        {
            // Boolean.TRUE.equals treats null and false alike as failure. On failure the list and
            // the count stay as they were and no message is shown.
            if (Boolean.TRUE.equals(result)) {
                // remove(Object) drops the first entry equal to the comment the row showed, and
                // the count label is then recomputed from the smaller list.
                mDataList.remove(mComment);
                mAdapter.notifyDataSetChanged();
                commentCountView.setText(String.format(getString(R.string.format_comment_count), mDataList.size()));
            }
        }
    }


}
