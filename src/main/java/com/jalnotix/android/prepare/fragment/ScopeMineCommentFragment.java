/*
 * Shows the comments of the one Scope passed in the arguments, fetches them from the server page
 * by page in background tasks, and lets the user post a comment or a reply and delete comments.
 * GetCommentTask appends each fetched page to mDataList, which the adapter shares by reference.
 * PostCommentTask and DeleteCommentTask change that same list only after the server reports
 * success. changeMode switches between a reading layout and a writing layout, and replyComment
 * holds the target of the next post until write mode ends. onCreate must run before onCreateView,
 * because the view setup reads the Scope, the user id and the API client that onCreate fills in.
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

public class ScopeMineCommentFragment extends Fragment implements View.OnClickListener {

  /**
   * Stays null if the lookup in onCreate throws. Every task calls it inside a try, so a null
   * client only turns into that task's failure result.
   */
  private PantoOperations pantoOperations;
  private Scope mScope;
  private Context mContext;
  private ProgressDialog mProgressDialog;
  private CommentRecyclerAdapter mAdapter;
  private XRecyclerView mXRecyclerView;
  private TextView commentCountView;
  private EditText mEditText;
  private View commentWriteLayout;
  private View commentShowLayout;
  private View closeHandlerView;
  private ScopeUserSharedPreference mScopeUserSharedPreference;
  private long mMyUserId;
  private String mMyAvatar;
  private String mMyUserName;
  /**
   * The adapter receives this same list object. Fetched pages are appended at the end, and a newly
   * posted comment is inserted at index 0.
   */
  private ArrayList<Comment> mDataList;
  /**
   * Zero-based page number sent to the server. onCreateView resets it, and onLoadMore increments
   * it before each fetch.
   */
  private int mPageIndex = 0;
  /**
   * The comment being answered, or null for a top-level comment. It is posted as parent id -1 when
   * null, and changeMode(false) clears it.
   */
  private Comment replyComment = null;

  /**
   * The list is created here so it already exists when initRecyclerView hands it to the adapter.
   */
  public ScopeMineCommentFragment() {
    mDataList = new ArrayList<>();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = getActivity();
    initSharedPreference();

    if (getArguments() != null) {
      mScope = (Scope) getArguments().getSerializable("Scope");
    }

    try {
      // If this throws, the exception is only printed and pantoOperations stays null.
      pantoOperations = MainApplication.getContext().getConnectionRepository().findPrimaryConnection(PantoOperations.class).getApi();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View mView = inflater.inflate(R.layout.fragment_comment, null);

    // Without a Scope, no views are bound, no click listeners are attached and no fetch starts, so
    // the view fields stay null.
    if (mScope != null) {
      initView(mView);
      // Resetting the page and the list stops a recreated view from appending a second copy of
      // page 0 to the data kept from before.
      mPageIndex = 0;
      mDataList.clear();
      new GetCommentTask().execute();
    }

    return mView;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_close_fragment:
        if (getActivity() instanceof ScopeMineActivity) {
          ((ScopeMineActivity) getActivity()).removeCommentFragment();
        }
        break;
      case R.id.tv_to_comment:
        changeMode(true);
        break;
      case R.id.view_comment_cancel:
        // Asks for confirmation before leaving write mode, because changeMode(false) discards the
        // typed text and the reply target.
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
        // TextUtils.isEmpty only rejects null or zero-length text, so a comment made only of
        // spaces is still posted.
        if (TextUtils.isEmpty(mEditText.getText())) {
          Toast.makeText(mContext, R.string.empty_comment, Toast.LENGTH_SHORT).show();
          return;
        }
        new PostCommentTask().execute(mEditText.getText().toString());
        break;
    }
  }

  private class PostCommentTask extends AsyncTask<String, Void, Long> {
    @Override
    protected void onPreExecute() {
      showProgressDialog(getResources().getString(R.string.comment_activity_post_comment));
    }

    @Override
    protected Long doInBackground(String... comment) {
      try {
        // Sends -1 as the parent id when no reply is pending. The server returns the new comment's
        // id, and any exception falls through to -1, which marks failure.
        return pantoOperations.addScopeComment(mScope.getId(), comment[0], (replyComment == null ? -1 : replyComment.getId()));
      } catch (Exception e) {
        e.printStackTrace();
      }

      return -1L;
    }

    @Override
    protected void onPostExecute(Long result) {
      // updateCommentList must run before changeMode(false), because it reads the edit text and
      // replyComment, and changeMode clears both.
      if (result != -1) {
        updateCommentList(result);
        changeMode(false);
      } else {
        Toast.makeText(mContext, R.string.comment_failed, Toast.LENGTH_SHORT).show();
      }
      dismissProgressDialog();
    }
  }

  private class GetCommentTask extends AsyncTask<Void, Void, List<Comment>> {
    @Override
    protected List<Comment> doInBackground(Void... params) {
      List<Comment> comments = null;
      try {
        // The page size is fixed at 50. mPageIndex is read here on the background thread, after
        // onLoadMore has already incremented it.
        comments = pantoOperations.getScopeComments(mScope.getId(), mPageIndex, 50);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return comments;
    }

    @Override
    protected void onPostExecute(List<Comment> result) {
      super.onPostExecute(result);
      // Comments that come after the screen is closed have no view to go to.
      if (!isAdded()) {
        return;
      }
      // A null result from a failed call is handled the same way as an empty page: paging stops
      // through setNoMore. When an empty page comes after earlier ones, the count label is
      // replaced by the plain comment title.
      if (result != null && result.size() > 0) {
        mDataList.addAll(result);
        // For example, after two full pages the list holds 100 comments, and 100 is formatted into
        // the count text.
        commentCountView.setText(String.format(getString(R.string.format_comment_count), mDataList.size()));
        mAdapter.notifyDataSetChanged();
        mXRecyclerView.refreshComplete();
      } else {
        commentCountView.setText(R.string.comment);
        mXRecyclerView.setNoMore(true);
      }
    }
  }

  /**
   * Write mode hides the comment list and the close button and shows the input area. Leaving write
   * mode hides the keyboard and drops the reply target and the text.
   */
  private void changeMode(boolean isWriteMode) {
    commentShowLayout.setVisibility(isWriteMode ? View.GONE : View.VISIBLE);
    commentWriteLayout.setVisibility(isWriteMode ? View.VISIBLE : View.GONE);
    closeHandlerView.setVisibility(isWriteMode ? View.GONE : View.VISIBLE);

    if (isWriteMode) {
      if (replyComment == null) {
        mEditText.setHint(R.string.hint_comment);
      } else {
        // The reply hint names the author of the comment being answered.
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

  /**
   * One dialog is created on first use and reused after that, so each call only updates the
   * message and shows it again.
   */
  public void showProgressDialog(CharSequence message) {
    if (mProgressDialog == null) {
      mProgressDialog = new ProgressDialog(mContext);
      mProgressDialog.setIndeterminate(true);
    }
    mProgressDialog.setMessage(message);
    mProgressDialog.show();
  }

  public void dismissProgressDialog() {
    if (mProgressDialog != null) {
      mProgressDialog.dismiss();
    }
  }

  private void hideSoftKeyboard() {
    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
  }

  private void showSoftKeyboard() {
    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    // SHOW_FORCED asks the input method to open the keyboard even though focus was requested in
    // code.
    imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
  }

  private void initView(View mView) {
    ((TextView) mView.findViewById(R.id.tv_title)).setText("【" + mScope.getCaption() + "】");

    commentCountView = (TextView) mView.findViewById(R.id.tv_comment_count);
    commentWriteLayout = mView.findViewById(R.id.ll_comment_container);
    commentShowLayout = mView.findViewById(R.id.ll_show_comment_layout);
    closeHandlerView = mView.findViewById(R.id.iv_close_fragment);
    mEditText = (EditText) mView.findViewById(R.id.et_comment);

    mView.findViewById(R.id.view_comment_cancel).setOnClickListener(this);
    mView.findViewById(R.id.view_comment_sure).setOnClickListener(this);
    mView.findViewById(R.id.tv_to_comment).setOnClickListener(this);
    mView.findViewById(R.id.iv_close_fragment).setOnClickListener(this);

    initRecyclerView(mView);
  }

  private void initRecyclerView(View mView) {
    mXRecyclerView = (XRecyclerView) mView.findViewById(R.id.rv_comment);
    mXRecyclerView.setHasFixedSize(true);
    // Pull-to-refresh is turned off, so only load-more triggers fetches and onRefresh stays empty.
    mXRecyclerView.setPullRefreshEnabled(false);
    mXRecyclerView.setFootView(new CustomLoadingFooter(mContext));
    mXRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    mAdapter = new CommentRecyclerAdapter(mContext, mDataList);
    // The adapter is told whether the signed-in user owns this Scope, found by comparing user ids.
    mAdapter.setIsOwnScope(mMyUserId == mScope.getOwner().getId());
    mAdapter.setItemOperationListener(mItemOperationListener);
    mXRecyclerView.setAdapter(mAdapter);
    mXRecyclerView.setLoadingListener(new XRecyclerView.LoadingListener() {
      @Override
      public void onRefresh() {
      }

      @Override
      public void onLoadMore() {
        // Page 0 is fetched in onCreateView, so the first load-more fetches page 1.
        mPageIndex++;
        new GetCommentTask().execute();
      }
    });
  }

  private void initSharedPreference() {
    mScopeUserSharedPreference = ScopeUserSharedPreference.getInstance();
    // The preference singleton is initialised with a context once, before the user fields are read
    // from it.
    if (!ScopeUserSharedPreference.isInitialized()) {
      mScopeUserSharedPreference.init(mContext);
    }

    mMyUserId = mScopeUserSharedPreference.getUserId();
    mMyUserName = mScopeUserSharedPreference.getUserName();
    mMyAvatar = mScopeUserSharedPreference.getUserAvatar();
  }

  /**
   * Builds a local copy of the posted comment from the edit text and the cached user fields, so it
   * appears at the top without fetching the list again.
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

    if (replyComment != null) {
      // For a reply, the new comment records the author of the answered comment as replyToUser.
      newComment.replyToUser = replyComment.getUser();
    }

    mDataList.add(0, newComment);
    commentCountView.setText(String.format(getString(R.string.format_comment_count), mDataList.size()));
    mAdapter.notifyDataSetChanged();
  }

  private CommentRecyclerAdapter.OnItemOperationListener mItemOperationListener = new CommentRecyclerAdapter.OnItemOperationListener() {
    @Override
    public void onReplyClick(Comment comment) {
      // The target is stored before changeMode(true), so the hint can name its author.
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
            // The item leaves the list and the count only once the server confirms the delete.
            new DeleteCommentTask(comment).execute(comment.getId());
          }
        })
        .setNegativeButton(R.string.cancel, null)
        .create()
        .show();
    }
  };

  private class DeleteCommentTask extends AsyncTask<Long, Void, Boolean> {
    /**
     * The Comment object is kept so that, after the server confirms, it can be removed from the
     * list by equality.
     */
    private final Comment mComment;

    DeleteCommentTask(Comment comment) {
      mComment = comment;
    }

    @Override
    protected Boolean doInBackground(Long... commentId) {
      Boolean result = false;
      try {
        result = pantoOperations.deleteScopeComment(mScope.getId(), commentId[0]);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      // Boolean.TRUE.equals treats a null result as failure without unboxing it.
      if (Boolean.TRUE.equals(result)) {
        // remove(Object) takes out the first list element equal to the stored comment.
        mDataList.remove(mComment);
        mAdapter.notifyDataSetChanged();

        commentCountView.setText(String.format(getString(R.string.format_comment_count), mDataList.size()));
      }
    }
  }
}
