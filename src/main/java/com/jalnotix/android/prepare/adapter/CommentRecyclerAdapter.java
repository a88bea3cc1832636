/*
 * Binds comments to rows showing avatar, name, relative time and text, with reply and delete
 * buttons that report the tapped comment to an OnItemOperationListener. The constructor reads the
 * signed-in user's id from the shared user preferences, initializing them first if needed.
 * onBindViewHolder shows delete when the viewer owns the scope or wrote the comment. Each button's
 * tag holds its row position, which the shared mClickListener uses to look up the comment in
 * mDataList. Comments without a user get the default avatar, a blank name, no reply handling, and
 * delete only for the scope owner.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.shared.dto.Comment;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeTimeUtil;

import java.text.SimpleDateFormat;
import java.util.List;

public class CommentRecyclerAdapter extends RecyclerView.Adapter<CommentRecyclerAdapter.MyCommentHolder> {

    public CommentRecyclerAdapter(Context context, List<Comment> list){
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mDataList = list;
        mImageLoader = ScopeImageUtils.getImageLoader(context);
        mResources = context.getResources();
        ScopeUserSharedPreference instance = ScopeUserSharedPreference.getInstance();
        // The preference singleton is initialized with this context only if that has not happened
        // yet, and only then is the user id read.
        if (!ScopeUserSharedPreference.isInitialized()){
            instance.init(mContext);
        }
        mMyUserId = instance.getUserId();
    }

    private Context mContext ;
    private LayoutInflater mInflater ;
    private List<Comment> mDataList ;
    private Resources mResources ;
    private SimpleDateFormat mFormat = new SimpleDateFormat("MM.dd") ;
    private ImageLoader mImageLoader ;
    private OnItemOperationListener mListener ;
    private boolean isOwnScope = false;//是自己的Scope
    /**
     * Stays -1 until the constructor reads the real id; compared with each comment author's id to
     * decide delete visibility.
     */
    private long mMyUserId = -1 ;

    public void setIsOwnScope(boolean isOwnScope){
        this.isOwnScope = isOwnScope;
    }

    public void setItemOperationListener (OnItemOperationListener listener){
        mListener = listener ;
    }

    @Override
    public MyCommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyCommentHolder(mInflater.inflate(R.layout.item_comment_fragment_layout,null));
    }

    @Override
    public void onBindViewHolder(MyCommentHolder holder, int position) {
        Comment tmp = mDataList.get(position);
        // A comment with no user binds no author details.
        if (tmp.getUser()!=null){
            if (tmp.replyToUser != null){
                // A reply fills format_reply_content with the author's name, the replied-to user's
                // name and the text, in that order.
                holder.mContentTV.setText(String.format(mResources.getString(R.string.format_reply_content),tmp.getUser().getName(),tmp.replyToUser.getName(),tmp.getText()));
            } else {
                holder.mContentTV.setText(tmp.getText());
            }

            // With no avatar URL the default drawable is set, so a recycled row does not keep a
            // previous author's picture.
            if (!TextUtils.isEmpty(tmp.getUser().getAvatar())){
                mImageLoader.displayImage(tmp.getUser().getAvatar(),holder.mAvatarView);
            } else {
                holder.mAvatarView.setImageResource(R.drawable.avatar_default);
            }

            if (tmp.getCommentTime() != null){
                holder.mTimeTV.setText(ScopeTimeUtil.TimeDifferenceToShortString(tmp.getCommentTime(),mContext));
            } else {
                holder.mTimeTV.setText("");
            }

            // Example: a viewer with id 42 sees delete on their own comments anywhere, and on
            // every comment when isOwnScope is set.
            if (isOwnScope || mMyUserId == tmp.getUser().getId()){
                holder.mDeleteView.setVisibility(View.VISIBLE);
            } else {
                holder.mDeleteView.setVisibility(View.GONE);
            }

            holder.mNameTV.setText(tmp.getUser().getName());
            // mClickListener reads back the stored position to fetch the comment from mDataList,
            // so the list must not change between bind and tap without a notify.
            holder.mReplyView.setTag(position);
            holder.mDeleteView.setTag(position);
            holder.mReplyView.setOnClickListener(mClickListener);
            holder.mDeleteView.setTag(position);
            holder.mDeleteView.setOnClickListener(mClickListener);
        } else {
            holder.mContentTV.setText(tmp.getText());
            holder.mNameTV.setText("");
            holder.mTimeTV.setText(tmp.getCommentTime() != null ? ScopeTimeUtil.TimeDifferenceToShortString(tmp.getCommentTime(),mContext) : "");
            // Cancels any avatar load still pending for a recycled row before setting the default,
            // so an earlier author's picture cannot replace it later.
            mImageLoader.cancelDisplayTask(holder.mAvatarView);
            holder.mAvatarView.setImageResource(R.drawable.avatar_default);
            holder.mDeleteView.setVisibility(isOwnScope ? View.VISIBLE : View.GONE);
            // No author to reply to: the fragments' reply hint reads the comment's user.
            holder.mReplyView.setOnClickListener(null);
            holder.mDeleteView.setTag(position);
            holder.mDeleteView.setOnClickListener(mClickListener);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mDataList == null ? 0 :mDataList.size();
    }

    public class MyCommentHolder extends RecyclerView.ViewHolder {
        private ImageView mAvatarView ;
        private TextView mNameTV ;
        private TextView mTimeTV ;
        private TextView mContentTV ;
        private View mReplyView;
        private View mDeleteView;
        public MyCommentHolder(View itemView) {
            super(itemView);
            mAvatarView = (ImageView) itemView.findViewById(R.id.view_avatar);
            mNameTV = (TextView) itemView.findViewById(R.id.tv_name);
            mTimeTV = (TextView) itemView.findViewById(R.id.tv_time);
            mContentTV = (TextView) itemView.findViewById(R.id.tv_content);
            mReplyView = itemView.findViewById(R.id.tv_reply);
            mDeleteView = itemView.findViewById(R.id.tv_delete);
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the boxed row position set in onBindViewHolder.
            int iTag = (int) v.getTag();
            // The view id tells which button was tapped, so one listener serves both buttons on
            // every row; taps are dropped while no listener is set.
            switch (v.getId()){
                case R.id.tv_reply:
                    if (mListener != null){
                        mListener.onReplyClick(mDataList.get(iTag));
                    }
                    break;
                case R.id.tv_delete:
                    if (mListener != null){
                        mListener.onDeleteClick(mDataList.get(iTag));
                    }
                    break;
            }
        }
    };

    /**
     * Each callback receives the comment of the row whose button was tapped.
     */
    public interface OnItemOperationListener {
        void onReplyClick(Comment comment);
        void onDeleteClick(Comment comment);
    }
}
