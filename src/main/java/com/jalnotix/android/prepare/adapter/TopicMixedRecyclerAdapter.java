/*
 * Shows a topic detail screen in one RecyclerView: a header with the topic's caption, view count,
 * optional description and cover, followed by one card per TopicItem in mResponse.scopes. Position
 * 0 is the header and position n maps to scopes[n - 1], an offset that getItemViewType,
 * getItemCount and onBindViewHolder all rely on. With no response the list is empty. Each card is
 * tagged with its TopicItem and shares a single click listener, which opens either the item's page
 * or its owner's profile depending on the view tapped.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.shared.dto.TopicItem;
import com.jalnotix.shared.response.TopicResponse;
import com.jalnotix.utils.ScopeImageUtils;

/**
 * Package：com.jalnotix.android.prepare.adapter
 */
public class TopicMixedRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private TopicResponse mResponse;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptions;
    /**
     * Integer.MIN_VALUE marks the header's view type, while cards use 0, so the two types cannot
     * collide.
     */
    private final int TYPE_HEADER = Integer.MIN_VALUE;

    public TopicMixedRecyclerAdapter(Context context, TopicResponse response) {
        initData(context);
        mResponse = response;
    }

    /**
     * Shared setup in which the display options show the same gradient drawable while loading, for
     * an empty URI and on failure.
     */
    private void initData(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.scopegradiant)
                .showImageForEmptyUri(R.drawable.scopegradiant)
                .showImageOnFail(R.drawable.scopegradiant)
                .build();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header, and only when a response exists; every other position is
        // a card.
        return mResponse != null && position == 0 ? TYPE_HEADER : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type decides the holder class, which onBindViewHolder then tells apart with
        // instanceof.
        return viewType == TYPE_HEADER
                ? new TopicHeaderHolder(mInflater.inflate(R.layout.header_topic_detail_layout, null))
                : new MixedHolder(mInflater.inflate(R.layout.item_main_mixed, null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With a null response nothing is bound; getItemCount returns 0 in that case, so there are
        // no rows to bind.
        if (mResponse != null) {
            if (holder instanceof TopicHeaderHolder) {
                TopicHeaderHolder headerHolder = (TopicHeaderHolder) holder;
                headerHolder.headerNameTv.setText(mResponse.caption);
                headerHolder.headerCountTv.setText(String.valueOf(mResponse.viewCount));
                // An empty or null description hides the whole description block rather than
                // leaving an empty line.
                if (TextUtils.isEmpty(mResponse.description)) {
                    headerHolder.headerDescriptionLayout.setVisibility(View.GONE);
                } else {
                    headerHolder.headerDescriptionLayout.setVisibility(View.VISIBLE);
                    headerHolder.headerDescriptionTv.setText(mResponse.description);
                }
                mImageLoader.displayImage(mResponse.coverImage, headerHolder.headerCoverIv, mDisplayOptions);
            } else if (holder instanceof MixedHolder) {
                MixedHolder mHolder = (MixedHolder) holder;
                // Position 0 is the header
                TopicItem item = mResponse.scopes.get(position - 1);
                //Scope configurations
                mImageLoader.displayImage(item.coverImage, mHolder.mImageView, mDisplayOptions);
                //UserName configurations
                if (item.owner != null) {
                    // With an owner, the name is shown and the avatar loaded; without one, the
                    // name is hidden and the default avatar set, so a recycled card never keeps a
                    // previous owner.
                    mHolder.mUserNameView.setVisibility(View.VISIBLE);
                    mHolder.mUserNameView.setText(item.owner.name);
                    mImageLoader.displayImage(item.owner.avatar, mHolder.mAvatarView, mDisplayOptions);
                } else {
                    mHolder.mUserNameView.setVisibility(View.GONE);
                    mHolder.mAvatarView.setImageResource(R.drawable.avatar_default);
                }
                //Title configurations
                mHolder.mTitleView.setText(item.caption);
                //Description configurations
                if (!TextUtils.isEmpty(item.description)) {
                    mHolder.mDescriptionView.setVisibility(View.VISIBLE);
                    mHolder.mDescriptionView.setText(item.description);
                } else {
                    mHolder.mDescriptionView.setVisibility(View.GONE);
                }
                // Only a contentType of exactly "PHOTO" gets the atlas flag and the media count.
                // Any other value, including null, gets the diagram flag and hides the count.
                if ("PHOTO".equals(item.contentType)) {
                    mHolder.mFlagTv.setText(R.string.atlas);
                    mHolder.mFlagTv.setBackgroundResource(R.drawable.bg_flag_atlas);
                    mHolder.mMediaLayout.setVisibility(View.VISIBLE);
                    // Counts above 99 are capped for display: 150 shows "99+", while 99 shows
                    // "99".
                    if (item.mediaCount > 99) {
                        mHolder.mMediaCountTv.setText("99+");
                    } else {
                        mHolder.mMediaCountTv.setText(String.valueOf(item.mediaCount));
                    }
                } else {
                    mHolder.mFlagTv.setText(R.string.diagram);
                    mHolder.mFlagTv.setBackgroundResource(R.drawable.bg_flag_diagram);
                    mHolder.mMediaLayout.setVisibility(View.GONE);
                }
                //View count configurations
                mHolder.mCountView.setText(String.valueOf(item.viewCount));
                // The item goes into the tags of both the card and the username view, so the
                // shared listener can recover it from whichever view was tapped.
                mHolder.itemView.setTag(item);
                mHolder.mUserNameView.setTag(item);
                mHolder.itemView.setOnClickListener(mClickListener);
                mHolder.mUserNameView.setOnClickListener(mClickListener);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra row is added for the header, so 5 scopes give 6 rows, and a null response
        // gives 0.
        return mResponse == null ? 0 : mResponse.scopes.size() + 1;
    }

    /**
     * A null argument is ignored, and the current response and rows are kept.
     */
    public void updateDate(TopicResponse topicResponse) {
        if (topicResponse != null) {
            this.mResponse = topicResponse;
            notifyDataSetChanged();
        }
    }

    public class TopicHeaderHolder extends RecyclerView.ViewHolder {
        public TextView headerNameTv;
        public TextView headerCountTv;
        public ImageView headerCoverIv;
        public View headerDescriptionLayout;
        public TextView headerDescriptionTv;

        public TopicHeaderHolder(View itemView) {
            super(itemView);
            headerNameTv = (TextView) itemView.findViewById(R.id.tv_header_name);
            headerCoverIv = (ImageView) itemView.findViewById(R.id.iv_header_cover);
            headerCountTv = (TextView) itemView.findViewById(R.id.tv_header_count);
            headerDescriptionTv = (TextView) itemView.findViewById(R.id.tv_header_description);
            headerDescriptionLayout = itemView.findViewById(R.id.ll_header_description);
        }
    }

    /**
     * Holds the card's views; mMediaLayout wraps the media count and is shown only for photo
     * items.
     */
    public class MixedHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public ImageView mAvatarView;
        public TextView mCountView;
        public TextView mTitleView;
        public TextView mFlagTv;
        public TextView mUserNameView;
        public TextView mDescriptionView;
        public TextView mMediaCountTv;
        public View mMediaLayout;

        public MixedHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.item_iv_image);
            mTitleView = (TextView) itemView.findViewById(R.id.item_tv_title);
            mCountView = (TextView) itemView.findViewById(R.id.item_tv_count);
            mAvatarView = (ImageView) itemView.findViewById(R.id.item_iv_cover);
            mFlagTv = (TextView) itemView.findViewById(R.id.tv_item_flag);
            mUserNameView = (TextView) itemView.findViewById(R.id.item_tv_username);
            mDescriptionView = (TextView) itemView.findViewById(R.id.item_tv_description);
            mMediaCountTv = (TextView) itemView.findViewById(R.id.tv_media_count);
            mMediaLayout = itemView.findViewById(R.id.ll_media_count);
        }
    }

    /**
     * One listener instance serves every card. It reads the TopicItem from the clicked view's tag
     * and branches on the view's id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TopicItem item = (TopicItem) v.getTag();
            switch (v.getId()) {
                case R.id.rl_container:
                    // Builds a minimal Scope from the item's id, caption, cover and content type,
                    // then passes it to ScopeMineActivity along with its id and name.
                    Scope scope = new Scope();
                    scope.setId(item.id);
                    scope.setCaption(item.caption);
                    scope.setCoverImage(item.coverImage);
                    scope.contentType = item.contentType;
                    Intent intent = new Intent(mContext, ScopeMineActivity.class);
                    intent.putExtra("Scope", scope);
                    intent.putExtra("ScopeId", scope.getId());
                    intent.putExtra("ScopeName", item.caption);
                    mContext.startActivity(intent);
                    break;
                case R.id.item_tv_username:
                    if (item != null && item.owner != null) {
                        Intent mAvatarIntent = new Intent(mContext, MeActivity.class);
                        // The owner id is held as a string and parsed to a long for the extra, so
                        // a non-numeric id throws NumberFormatException here.
                        mAvatarIntent.putExtra("UserId", Long.parseLong(item.owner.id));
                        mAvatarIntent.putExtra("MediaUrl", item.owner.avatar);
                        mContext.startActivity(mAvatarIntent);
                    }
                    break;
                default:
                    break;
            }

        }
    };
}
