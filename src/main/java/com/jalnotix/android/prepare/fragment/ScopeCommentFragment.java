/*
 * Shows and edits the comment thread of one Scope that arrives in the fragment arguments under
 * "Scope". When the view is created, a background task loads up to 50 comments into a list that
 * the adapter renders directly. Posting and deleting also run as background tasks against the
 * primary API connection, and each then patches that same list in place. Writing, whether a fresh
 * comment or a reply, happens in a bottom dialog, and the comment being answered sits in a field
 * that the post task reads when it sends. After each change the count label is redrawn and the
 * list size is sent in a local broadcast.
 */
package com.jalnotix.android.prepare.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.jalnotix.android.MainApplication;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.android.prepare.adapter.CommentRecyclerAdapter;
import com.jalnotix.android.prepare.adapter.ShowAllListViewAdapter;
import com.jalnotix.android.prepare.view.ShowAllListView;
import com.jalnotix.client.PantoOperations;
import com.jalnotix.shared.dto.Comment;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.UserItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScopeCommentFragment extends Fragment implements View.OnClickListener {
    /**
     * Scope whose comments are shown; when the arguments lack it, onCreateView skips all view
     * setup and loading.
     */
    private Scope mScope;
    private XRecyclerView mXRecyclerView;
    /**
     * Page number passed to getScopeComments, reset to zero each time the view is created.
     */
    private int mPageIndex = 0;
    /**
     * Backing list shared by reference with the adapter, so every change must be followed by
     * notifyDataSetChanged; loaded pages are appended and newly posted comments go to index 0.
     */
    private ArrayList<Comment> mDataList = new ArrayList<>();
    private CommentRecyclerAdapter mAdapter;
    private ScopeUserSharedPreference mScopeUserSharedPreference;
    private View closeHandlerView, commentWriteLayout, commentShowLayout;
    private EditText mEditText;
    private TextView noComment;
    /**
     * Current user's identity, read once from shared preferences in onCreate; it is used to build
     * locally posted comments and to test whether the user owns the scope.
     */
    private long mMyUserId;
    private String mMyUserName, mMyAvatar;
    private Context mContext;

    /**
     * Stays null if the connection lookup throws; each task then catches the resulting exception
     * and returns its failure value.
     */
    private PantoOperations pantoOperations;

    private ProgressDialog mProgressDialog;

    /**
     * Comment being answered, or null for a top-level comment; read when the post is sent and
     * again when the local copy is built.
     */
    private Comment replyComment = null;

    private TextView commentCountView;

    private ShowAllListViewAdapter adapter;
    private ShowAllListViewAdapter.OnItemOperationListener mItemOperationListener = new ShowAllListViewAdapter.OnItemOperationListener() {
        @Override
        public void onReplyClick(Comment comment) {
            // The target must be stored before the dialog opens so that PostCommentTask sends its
            // id as the reply target.
            replyComment = comment;
            changeMode(true);
        }

        @Override
        public void onDeleteClick(final Comment comment) {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.delete_comment_item)
                    .setPositiveButton(R.string.crop__done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The row is removed, the count is broadcast and the label is redrawn
                            // before the server delete starts, so the list changes at once.
                            mDataList.remove(comment);
                            updateCommentNumber(mDataList);
                            adapter.notifyDataSetChanged();
                            // The label shows the current list size, for example 3 after deleting
                            // one of 4 comments.
                            commentCountView.setText(String.format(getString(R.string.format_comment_count), mDataList.size()));
                            // Only the comment id is passed; the task takes the scope id from
                            // mScope.
                            new DeleteCommentTask().execute(comment.getId());
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }
    };

    /**
     * Public no-argument constructor that the framework needs to recreate the fragment; the data
     * comes from the arguments instead.
     */
    public ScopeCommentFragment() {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity serves as the context for dialogs, toasts, broadcasts and the keyboard
        // service.
        mContext = getActivity();
        // Must run before onCreateView, because initRecyclerView compares mMyUserId with the scope
        // owner's id.
        initSharedPreference();

        if (getArguments() != null) {
            mScope = (Scope) getArguments().getSerializable("Scope");
        }

        try {
            // Any failure here is only printed, leaving pantoOperations null.
            pantoOperations = MainApplication.getContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_scope_comment, null);
        if (mScope != null) {
            initView(mView);
            // mDataList outlives the view, so clearing it and resetting the page before loading
            // stops a recreated view from showing the comments twice.
            mPageIndex = 0;
            mDataList.clear();
            new GetCommentTask().execute();
        }
        return mView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Closing goes through the host activity, and only when the host is a
            // ScopeMineActivity; with any other host the click does nothing.
            case R.id.iv_close_fragment:
                if (getActivity() instanceof ScopeMineActivity) {
                    ((ScopeMineActivity) getActivity()).removeCommentFragment();
                }
                break;
            case R.id.tv_to_comment:
                // The comment button writes a plain comment, not a reply to the last one chosen.
                replyComment = null;
                changeMode(true);
                break;
            case R.id.view_comment_cancel:
                new AlertDialog.Builder(mContext)
                        .setMessage(R.string.cancel_edit)
                        .setPositiveButton(R.string.crop__done, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                changeMode(false);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
                break;
            case R.id.view_comment_sure:
                // isEmpty rejects only zero-length text; text made only of spaces is still posted.
                if (TextUtils.isEmpty(mEditText.getText())) {
                    Toast.makeText(mContext, R.string.empty_comment, Toast.LENGTH_SHORT).show();
                } else {
                    // updateCommentList shows the posted comment from msg, as for the dialog.
                    msg = mEditText.getText().toString();
                    new PostCommentTask().execute(mEditText.getText().toString());
                }
                break;
        }
    }

    /**
     * Text of the latest post, set just before PostCommentTask starts and read by
     * updateCommentList once the server returns the new id.
     */
    private String msg;


    /**
     * Builds a dialog with its own text field, separate from mEditText, and posts from it the same
     * way the inline send button does.
     */
    private void addComment() {
        final View view = View.inflate(getContext(), R.layout.item_scope_addcomment_dialog, null);
        final TextView commentMsg = (TextView) view.findViewById(R.id.et_comment_msg);
        TextView cancel = (TextView) view.findViewById(R.id.tv_scope_cancel);
        TextView finish = (TextView) view.findViewById(R.id.tv_scope_done);
        final Dialog dialog = new android.support.v7.app.AlertDialog.Builder(getContext()).setView(view).create();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The window's current attributes are copied, then width and gravity are overridden so the
        // dialog spans the screen width at the bottom.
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
                if (TextUtils.isEmpty(commentMsg.getText())) {
                    Toast.makeText(mContext, R.string.empty_comment, Toast.LENGTH_SHORT).show();
                } else {
                    msg = commentMsg.getText().toString();
                    new PostCommentTask().execute(commentMsg.getText().toString());
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        dialog.getWindow().setAttributes(lp);
        // The keyboard is asked to be visible so typing can start at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void changeMode(boolean isWriteMode) {
        // Each call opens the add-comment dialog; the isWriteMode flag is not read.
        addComment();
    }

    public void showProgressDialog(CharSequence message) {
        // The dialog is created once on first use and reused, with only its message replaced.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        // Does nothing if no progress dialog has ever been created.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void hideSoftKeyboard() {
        // Both keyboard helpers work on mEditText, so they need initView to have run.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    private void showSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
    }

    private void initView(View mView) {
        TextView title = (TextView) mView.findViewById(R.id.tv_title);
        // The caption is shown wrapped in 【 】 brackets.
        title.setText("【" + mScope.getCaption() + "】");
        commentCountView = (TextView) mView.findViewById(R.id.tv_comment_count);
        commentWriteLayout = mView.findViewById(R.id.ll_comment_container);
        commentShowLayout = mView.findViewById(R.id.ll_show_comment_layout);
        closeHandlerView = mView.findViewById(R.id.iv_close_fragment);
        mEditText = (EditText) mView.findViewById(R.id.et_comment);
        noComment=(TextView)mView.findViewById(R.id.tv_no_comment);

        mView.findViewById(R.id.view_comment_cancel).setOnClickListener(this);
        mView.findViewById(R.id.view_comment_sure).setOnClickListener(this);
        mView.findViewById(R.id.tv_to_comment).setOnClickListener(this);
        mView.findViewById(R.id.iv_close_fragment).setOnClickListener(this);
        initRecyclerView(mView);
    }

    /**
     * 更新评论条数
     */
    private void updateCommentNumber(List<Comment> comments) {
        // Local broadcast with action "comment_number" and extra "Comment_Number" set to the size
        // of the given list; only receivers in this process get it.
        Intent intent = new Intent("comment_number");
        intent.putExtra("Comment_Number", comments.size());
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void initRecyclerView(View mView) {
        ShowAllListView comment=(ShowAllListView)mView.findViewById(R.id.rv_scope_comment);
        adapter=new ShowAllListViewAdapter(mContext, mDataList);
        // Rows get the owner flag only when the current user's id equals the scope owner's id.
        adapter.setIsOwnScope(mMyUserId == mScope.getOwner().getId());
        adapter.setItemOperationListener(mItemOperationListener);
        comment.setAdapter(adapter);
    }



    private void initSharedPreference() {
        // The preference singleton is initialised with this context only if no earlier caller did
        // it.
        mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
        if (!ScopeUserSharedPreference.isInitialized()) {
            mScopeUserSharedPreference.init(mContext);
        }
        mMyUserId = mScopeUserSharedPreference.getUserId();
        mMyUserName = mScopeUserSharedPreference.getUserName();
        mMyAvatar = mScopeUserSharedPreference.getUserAvatar();
    }

    private void updateCommentList(Long commentId) {
        // The local copy is built from the server id, the posted text, the current time and the
        // current user, so the list needs no reload.
        Comment newComment = new Comment();
        newComment.setId(commentId);
        newComment.setText(msg);
        newComment.setCommentTime(new Date());
        UserItem userItem = new UserItem();
        userItem.setId(mMyUserId);
        userItem.setName(mMyUserName);
        userItem.setAvatar(mMyAvatar);
        newComment.setUser(userItem);
        if (replyComment != null) {
            // The user being answered is copied only for replies; a top-level comment leaves
            // replyToUser unset.
            newComment.replyToUser = replyComment.getUser();
        }
        // Inserted at the top, so the new comment appears first.
        mDataList.add(0, newComment);
        updateCommentNumber(mDataList);
        commentCountView.setText(String.format(getString(R.string.format_comment_count), mDataList.size()));
        adapter.notifyDataSetChanged();
    }

    private class GetCommentTask extends AsyncTask<Void, Void, List<Comment>> {

        @Override
        protected List<Comment> doInBackground(Void... params) {
            try {
                // Asks for page mPageIndex with a page size of 50; on any exception the task
                // returns null, which is then handled like an empty result.
                return pantoOperations.getScopeComments(mScope.getId(), mPageIndex, 50);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Comment> comments) {
            super.onPostExecute(comments);
            // Comments that come after the page is closed have no view to go to.
            if (!isAdded()) {
                return;
            }
            // A null or empty result shows the no-comment label and the plain comment caption in
            // place of a count.
            if (comments != null && comments.size() > 0) {
                mDataList.addAll(comments);
                commentCountView.setText(String.format(getString(R.string.format_comment_count), mDataList.size()));
               adapter.notifyDataSetChanged();
              noComment.setVisibility(View.GONE);
                // Broadcasts the size of this page; on the first load after the clear this equals
                // the whole list size.
                updateCommentNumber(comments);
            } else {
                noComment.setVisibility(View.VISIBLE);
                commentCountView.setText(R.string.comment);
            }
        }
    }

    private class PostCommentTask extends AsyncTask<String, Void, Long> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so the progress dialog is showing before the network call
            // starts.
            showProgressDialog(getResources().getString(R.string.comment_activity_post_comment));
        }

        @Override
        protected Long doInBackground(String... params) {
            try {
                // The server receives the reply target's id, or -1 for a top-level comment.
                return pantoOperations.addScopeComment(mScope.getId(), params[0],
                        replyComment == null ? -1L : replyComment.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // -1 is the failure sentinel that onPostExecute checks.
            return -1L;
        }

        @Override
        protected void onPostExecute(Long result) {

            // The Long is unboxed for this test; any value other than -1 is taken as the new
            // comment's id.
            if (result != -1L) {
                updateCommentList(result);
            } else {
                Toast.makeText(mContext, R.string.comment_failed, Toast.LENGTH_SHORT).show();
            }
            // The progress dialog is dismissed on both success and failure.
            dismissProgressDialog();
        }
    }

    private class DeleteCommentTask extends AsyncTask<Long, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Long... params) {
            try {
                // Returns the server's answer, or false if the call throws.
                return pantoOperations.deleteScopeComment(mScope.getId(), params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }
    }
}
