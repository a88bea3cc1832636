/*
 * Shows comments in a compact one-line row as the bold author name, a colon and the text, with
 * links made clickable. It reuses the parent adapter's list, mutators and inflater, and fills only
 * the comment text view of the shared ViewHolder.
 */
package com.jalnotix.android.activity.comment;

import android.content.Context;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.jalnotix.android.R;
import com.jalnotix.shared.dto.Comment;
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;

public class CommentsMostRecentListViewAdapter extends CommentsListViewAdapter {

  public CommentsMostRecentListViewAdapter(Context context, ArrayList<Comment> results, DisplayImageOptions displayOptionsAvatar) {
    super(context, results, displayOptionsAvatar);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final CommentsListViewAdapter.ViewHolder holder;
    if (convertView == null) {
      convertView = l_Inflater.inflate(R.layout.comment_most_recent_listview_simple_row, null);
      holder = new CommentsListViewAdapter.ViewHolder();
      holder.comment = (TextView) convertView.findViewById(R.id.row_comment_text);
      convertView.setTag(holder);
    } else {
      holder = (CommentsListViewAdapter.ViewHolder) convertView.getTag();
    }
    try {
      // A position past the end throws inside the try and the catch below swallows it, so the row
      // is returned unchanged.
      if (this.commentList!=null && this.commentList.size()>0 && this.commentList.get(position) !=null) {
        String userName=null;
        if(this.commentList.get(position).getUser ()!=null) {
          userName = this.commentList.get(position).getUser ().getName();
        }
        String commentText = this.commentList.get(position).getText ();
        // With no user name or no text, the row is cleared so it does not show a recycled
        // comment.
        if(userName!=null && commentText!=null) {
          // Both the name and the text are HTML-escaped before being wrapped, so markup typed by
          // users shows literally and cannot break the bold tag; linkifyHtml then turns every kind
          // of link Linkify knows into a clickable span.
          String html = "<b>" + TextUtils.htmlEncode(userName) + ": </b><normal>" + TextUtils.htmlEncode(commentText) + "</normal>";
          ScopeUtils.linkifyHtml(holder.comment, html, Linkify.ALL);
        } else {
          holder.comment.setText("");
        }
      }
    } catch (IndexOutOfBoundsException ignored) {
    }
    return convertView;
  }
}
