/*
 * Backs a comment list by binding each entry of an ArrayList of Comment into a recycled row that
 * shows the author name, the text (or a reply line), a relative time and an avatar fetched through
 * the shared image loader. The list passed to the constructor is kept by reference, and every
 * mutator except clear ends with notifyDataSetChanged so the list view asks getCount and getView
 * again. Taps on the arrow and on the avatar are passed on by position to the hosting
 * SwipeMenuListView or activity.
 */
package com.jalnotix.android.activity.comment;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.scope.ScopeForumActivity;
import com.jalnotix.android.customview.ListView.SwipeMenuListView.SwipeMenuListView;
import com.jalnotix.android.customview.RoundImageView.RoundedImageView;
import com.jalnotix.shared.dto.Comment;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeTimeUtil;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommentsListViewAdapter extends BaseAdapter {
  protected static final String TAG = "CommentsListViewAdapter";

  private Context mContext;
  private Resources mResources;

  /**
   * May be null; getCount then reports 0 and getItem returns null.
   */
  protected ArrayList<Comment> commentList;

  protected LayoutInflater l_Inflater;
  private ImageLoader mImageLoader;
  protected DisplayImageOptions mDisplayOptionsAvatar;

  public CommentsListViewAdapter(Context context, ArrayList<Comment> results, DisplayImageOptions displayOptionsAvatar) {
    this.mContext = context;
    this.mResources = mContext.getResources();
    commentList = results;
    l_Inflater = LayoutInflater.from(context);
    mDisplayOptionsAvatar = displayOptionsAvatar;
    this.mImageLoader = ScopeImageUtils.getImageLoader(mContext);
  }

  public int getCount() {
    return commentList == null ? 0 : commentList.size();
  }

  /**
   * Gives null for a null list or an out-of-range position by catching the index exception, and
   * getView skips binding when it gets null.
   */
  public Object getItem(int position) {
    Comment result = null;
    try {
      result = commentList == null ? null : commentList.get(position);
    } catch (IndexOutOfBoundsException ignored) {
    }
    return result;
  }

  /**
   * The id is the position, so ids shift for every existing row when addCommentsToTop inserts
   * entries.
   */
  public long getItemId(int position) {
    return position;
  }

  public View getView(final int position, View convertView, final ViewGroup parent) {
    final ViewHolder holder;
    // The row is inflated once and its child views are cached in a ViewHolder on the tag, so
    // recycled rows skip findViewById.
    if (convertView == null) {
      convertView = l_Inflater.inflate(R.layout.comment_listview_simple_row, null);
      holder = new ViewHolder();
      holder.username = (TextView) convertView.findViewById(R.id.item_tv_name);
      holder.comment = (TextView) convertView.findViewById(R.id.row_comment_text);
      holder.avatar = (RoundedImageView) convertView.findViewById(R.id.row_comment_avatar);
      holder.arrowsIv = (ImageView) convertView.findViewById(R.id.iv_comment_arrows);
      holder.timeTv=(TextView)convertView.findViewById(R.id.item_tv_time);
      ((RoundedImageView)holder.avatar).setCornerRadius(ScopeUtils.convertDpToPixel(30,convertView.getContext()));
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    Comment data =  (Comment)getItem(position);

    if (data != null) {
      // Listeners are set again on every bind because a recycled row now stands for a different
      // position.
      holder.arrowsIv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Only a SwipeMenuListView parent opens the row's menu; under any other parent the tap
          // does nothing.
          if (parent instanceof SwipeMenuListView) {
            ((SwipeMenuListView)parent).smoothSwitchMenu(position);
          }
        }
      });

      holder.avatar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The tap goes to whichever of the two activities hosts the list; any other context
          // ignores it.
          if(v.getContext() instanceof CommentActivity) {
            ((CommentActivity) v.getContext()).onClickAvatar(position);
          } else if (v.getContext() instanceof ScopeForumActivity){
            ((ScopeForumActivity) v.getContext()).onClickAvatar(position);
          }
        }
      });

      // A comment without a user gets an empty name, which is still used in the reply format
      // below.
      String userName = data.getUser() != null ? data.getUser().getName() : "";
      holder.username.setText(userName);

      // The reply format takes three arguments in order: author, replied-to user and text.
      if (data.replyToUser!=null){
        holder.comment.setText(String.format(mResources.getString(R.string.format_reply_content),
                userName, data.replyToUser.getName(), data.getText ()));
      } else {
        holder.comment.setText(data.getText ());
      }

      // A missing time is written as empty text so a recycled row does not keep the previous
      // comment's time.
      if(data.getCommentTime()!=null){
        holder.timeTv.setText(ScopeTimeUtil.TimeDifferenceToShortString(data.getCommentTime(), mContext));
      }else{
        holder.timeTv.setText("");
      }

      String avatarUrl = null;
      if(data.getUser ()!=null) {
        avatarUrl = data.getUser ().getAvatar ();
      }
      // load avatar
      if (holder.lastAvatarUrl == null || !holder.lastAvatarUrl.equals(avatarUrl) || holder.avatar.getDrawable() == null) {
        // The avatar is loaded again only when the URL changed or the view has no drawable, so a
        // rebind with the same avatar does not restart the load; a null URL never matches and
        // reloads each time.
        holder.lastAvatarUrl = avatarUrl;
        if (mImageLoader != null) {
          mImageLoader.displayImage(avatarUrl, holder.avatar, mDisplayOptionsAvatar);
        }
      }
    }
    return convertView;
  }

  public void updateComments(List<Comment> result) {
    // The argument must really be an ArrayList or the cast throws ClassCastException; it is kept
    // by reference, not copied.
    commentList = (ArrayList<Comment>) result;
    notifyDataSetChanged();
  }

  /**
   * Inserts at index 0 so the given comments come before the existing ones; with no list yet the
   * given list itself is adopted, under the same cast rule.
   */
  public void addCommentsToTop(List<Comment> recentCommentList) {
    if (commentList == null) {
      commentList = (ArrayList<Comment>) recentCommentList;
    } else {
      commentList.addAll(0, recentCommentList);
    }
    notifyDataSetChanged();
  }

  public void addComment(Comment newComment) {
    if (commentList == null) {
      commentList = new ArrayList<Comment>();
    }
    commentList.add(newComment);
    notifyDataSetChanged();
  }

  /**
   * Walks backwards from the end, so the last entry comes first; with 5 comments and maxNumber 3
   * it returns indices 4, 3, 2, and a maxNumber of 0 or less returns an empty list.
   */
  public List<Comment> getRecentComments(int maxNumber) {
    List<Comment> recentComments = new ArrayList<Comment>();
    if (commentList != null) {
      int commentsCount = commentList.size();
      for (int i = 0; i < maxNumber && i < commentsCount; i++) {
        recentComments.add(commentList.get(commentsCount - 1 - i));
      }
    }
    return recentComments;
  }

  /**
   * Removes only the first entry whose id matches; each id is unboxed, so every entry needs a
   * non-null id.
   */
  public void removeComment(long commentId) {
    if (commentList != null) {
      Iterator<Comment> iterator = commentList.iterator();
      Comment comment = null;
      while (iterator.hasNext()) {
        Comment entry = iterator.next();
        if (entry.getId().longValue() == commentId) {
          comment = entry;
          break;
        }
      }
      if (comment != null) {
        commentList.remove(comment);
        notifyDataSetChanged();
      }
    }
  }

  /**
   * Removal uses List.remove equality, and the view is notified only when an entry was actually
   * removed.
   */
  public void removeComment(Comment comment) {

    if (commentList != null && comment != null) {
        boolean success = commentList.remove(comment);
        if(success) notifyDataSetChanged();
    }
  }

  /**
   * Empties the list without notifying the view, so callers must trigger a redraw themselves.
   */
  public void clear() {
    if (commentList != null) {
      commentList.clear();
    }
  }

  static class ViewHolder {
    TextView comment;
    ImageView avatar;
    TextView username;
    /**
     * URL last requested for this row's avatar, compared in getView to skip repeated loads.
     */
    String lastAvatarUrl;
    ImageView arrowsIv;
    TextView timeTv;
  }
}
