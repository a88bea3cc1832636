/*
 * Binds a list of comments to rows that show the author's avatar, name, relative time and text,
 * with reply and delete controls. The constructor prepares avatar image options and reads the
 * current user's id from the shared-preference singleton. getView reuses rows through a holder and
 * stores the row position in the tags of the reply, delete and avatar views. One shared click
 * listener reads that tag back and sends reply and delete clicks to the registered
 * OnItemOperationListener. Avatar clicks open MeActivity for the comment's author.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.object.ScopeUserSharedPreference;
import com.jalnotix.shared.dto.Comment;
import com.jalnotix.utils.ScopeImageUtils;
import com.jalnotix.utils.ScopeTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ShowAllListViewAdapter extends BaseAdapter {
    /**
     * The caller's list is held by reference. Positions stored in row tags index into it when a
     * click arrives, so it should not change without the list being rebound.
     */
    private ArrayList<Comment> mDataList;

    /**
     * While this listener is null, reply and delete clicks do nothing. Avatar clicks still open
     * the profile.
     */
    private OnItemOperationListener mListener;

    public void setItemOperationListener(OnItemOperationListener listener){
        this.mListener = listener;
    }

    /**
     * Implemented by the host screen, which receives the Comment behind a clicked reply or delete
     * control.
     */
    public interface OnItemOperationListener{
        void onReplyClick(Comment comment);

        void onDeleteClick(Comment comment);
    }

    private Context mContext;
    private LayoutInflater mInflater;
    private Resources mResources;
    private SimpleDateFormat mFormat = new SimpleDateFormat("MM.dd");

    private ImageLoader mImageLoader;
    private final DisplayImageOptions mDisplayOptions;

    /**
     * Read on every bind, so changing it only affects rows bound afterwards. When true, every row
     * shows the delete control.
     */
    private boolean isOwnScope = false;

    /**
     * Stays -1 until the constructor reads the stored user id.
     */
    private long mMyUserId = -1;

    public void setIsOwnScope(boolean isOwn){
        this.isOwnScope = isOwn;
    }
    /**
     * Avatars use the default avatar drawable while loading, for an empty URI and on failure. They
     * are cached in memory and on disk and decoded as RGB_565.
     */
    public ShowAllListViewAdapter(Context context,ArrayList<Comment> dataList){
        this.mContext = context;
        this.mDataList = dataList;
        mInflater = LayoutInflater.from(context);
        mDisplayOptions = new DisplayImageOptions.Builder()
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
        mImageLoader = ScopeImageUtils.getImageLoader(context);
        mResources = context.getResources();
        ScopeUserSharedPreference mScopeUserSharedPreference = ScopeUserSharedPreference
                .getInstance();
        // The preference singleton must be initialised with a context before getUserId can be read
        // from it.
        if (!ScopeUserSharedPreference.isInitialized()) {
            mScopeUserSharedPreference.init(mContext);
        }
        mMyUserId = mScopeUserSharedPreference.getUserId();
    }

    @Override
    public int getCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MyCommentHolder myCommentHolder;
        // A new row is inflated only when no recycled view is offered. Otherwise the holder saved
        // in the tag is reused, so every field must be reset on each bind.
        if(view == null){
            view = View.inflate(mContext, R.layout.item_comment_layout,null);
            myCommentHolder = new MyCommentHolder(view);

            view.setTag(myCommentHolder);
        }else{
            myCommentHolder = (MyCommentHolder) view.getTag();
        }

        Comment comment = mDataList.get(i);
        if(comment.getUser() == null){
            // No author: show the text and clear the author fields a recycled row may still hold.
            myCommentHolder.mContentTV.setText(comment.getText());
            myCommentHolder.mNameTV.setText("");
            myCommentHolder.mTimeTV.setText("");
            // A null URI makes the loader show the empty-URI image, which is the default avatar.
            mImageLoader.displayImage(null, myCommentHolder.mAvatarView, mDisplayOptions);
            // Clears any avatar click left from a recycled row, so an authorless comment never
            // opens a profile.
            myCommentHolder.mAvatarView.setOnClickListener(null);
            // With no author there is no ownership check, so only isOwnScope decides whether
            // delete is shown.
            myCommentHolder.mDeleteView.setVisibility(isOwnScope ? View.VISIBLE : View.GONE);
            myCommentHolder.mReplyView.setTag(i);
            myCommentHolder.mReplyView.setOnClickListener(mClickListener);
            myCommentHolder.mDeleteView.setTag(i);
            myCommentHolder.mDeleteView.setOnClickListener(mClickListener);
            return view;
        }

        if(comment.replyToUser != null){
            // The resource format gets three values in order: the author name, the replied-to
            // user's name, and the comment text.
            myCommentHolder.mContentTV.setText(String.format(mResources.getString(R.string.format_reply_content), comment.getUser().getName(), comment.replyToUser.getName(), comment.getText()));
        }else{
            myCommentHolder.mContentTV.setText(comment.getText());
        }

        // A null or empty avatar URL sets the default drawable directly instead of going through
        // the loader.
        if (!TextUtils.isEmpty(comment.getUser().getAvatar())) {
            mImageLoader.displayImage(comment.getUser().getAvatar(), myCommentHolder.mAvatarView,
                    mDisplayOptions);
        } else {
            myCommentHolder.mAvatarView
                    .setImageResource(R.drawable.avatar_default);
        }

        if(comment.getCommentTime() != null){
            myCommentHolder.mTimeTV.setText(ScopeTimeUtil.TimeDifferenceToShortString(comment.getCommentTime(),mContext));
        }else{
            myCommentHolder.mTimeTV.setText("");
        }

        // Delete is shown on your own scope or on your own comments. For example, with mMyUserId
        // 42 and an author id of 42, delete shows even when isOwnScope is false. getId() is
        // unboxed here.
        if(isOwnScope || mMyUserId == comment.getUser().getId().longValue()){
            myCommentHolder.mDeleteView.setVisibility(View.VISIBLE);
        }else{
            myCommentHolder.mDeleteView.setVisibility(View.GONE);
        }
        myCommentHolder.mNameTV.setText(comment.getUser().getName());
        // Tags carry the row position. The click listener reads it back to find the comment at
        // click time.
        myCommentHolder.mReplyView.setTag(i);
        myCommentHolder.mDeleteView.setTag(i);
        myCommentHolder.mReplyView.setOnClickListener(mClickListener);
        myCommentHolder.mDeleteView.setTag(i);
        myCommentHolder.mDeleteView.setOnClickListener(mClickListener);
        // The avatar gets a position tag and the click listener only on rows with an author, so
        // the avatar branch below always finds a user.
        myCommentHolder.mAvatarView.setTag(i);
        myCommentHolder.mAvatarView.setOnClickListener(mClickListener);
        return view;
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every view wired to this listener has an Integer position tag set in getView, which
            // this cast relies on.
            int position = (Integer) view.getTag();
            // The ids match the views the holder looks up, so each control is told apart by its
            // layout id.
            switch (view.getId()){
                case R.id.tv_delete:
                    if(mListener != null){
                        mListener.onDeleteClick(mDataList.get(position));
                    }
                    break;
                case R.id.tv_reply:
                    if(mListener != null){
                        mListener.onReplyClick(mDataList.get(position));
                    }
                    break;
                case R.id.view_avatar:
                    // Opens the author's profile, passing the author's id under the "UserId"
                    // extra.
                    Intent mAvatarIntent = new Intent(mContext,MeActivity.class);
                    mAvatarIntent.putExtra("UserId",mDataList.get(position).getUser().getId());
                    mContext.startActivity(mAvatarIntent);
                    break;
            }
        }
    };

    /**
     * Looks up the row's child views once per inflated row, so rebinding avoids repeated
     * findViewById calls.
     */
    public class MyCommentHolder {
        private View view;
        private ImageView mAvatarView;
        private TextView mNameTV;
        private TextView mTimeTV;
        private TextView mContentTV;
        private View mReplyView;
        private View mDeleteView;
        public MyCommentHolder(View view) {
            this.view = view;
            mAvatarView = (ImageView) view.findViewById(R.id.view_avatar);
            mNameTV = (TextView) view.findViewById(R.id.tv_name);
            mTimeTV = (TextView) view.findViewById(R.id.tv_time);
            mContentTV = (TextView) view.findViewById(R.id.tv_content);
            mReplyView = view.findViewById(R.id.tv_reply);
            mDeleteView = view.findViewById(R.id.tv_delete);
        }
    }

}
