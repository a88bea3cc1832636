/*
 * Binds a list of Scope items into RecyclerView cards that show a cover image, caption, view
 * count, creation date and the owner's name and avatar. Each bind stores the row position as the
 * item view's tag, so one shared click listener can look up the Scope, log analytics and open
 * ScopeMineActivity. A per-bind avatar listener opens MeActivity for the owner instead. The list
 * passed in is kept by reference, so callers that change it must notify the adapter themselves.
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
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.utils.ScopeImageUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class FeatureTextAdapter extends RecyclerView.Adapter<FeatureTextAdapter.FeatureTextHolder> {

    private Context mContext;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;
    private List<Scope> mDataList;
    /**
     * Formats creation times as year-month-day joined by dashes, with no time part.
     */
    private SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
    private DisplayImageOptions mDisplayOptions;
    /**
     * Read once from resources; onBindViewHolder fills it with each item's view count.
     */
    private String countFormat;

    public FeatureTextAdapter(Context context, List<Scope> data) {
        super();

        mContext = context;
        countFormat = context.getResources().getString(R.string.format_view_count);
        mInflater = LayoutInflater.from(context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);
        mDataList = data;
        // The same gradient drawable is used while loading, for an empty URI and on failure, so a
        // recycled row shows the gradient instead of its previous bitmap until the new one
        // arrives.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.scopegradiant)
                .showImageForEmptyUri(R.drawable.scopegradiant)
                .showImageOnFail(R.drawable.scopegradiant)
                .build();
    }

    @Override
    public FeatureTextHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new FeatureTextHolder(mInflater.inflate(R.layout.item_feature_text, null));
    }


    @Override
    public void onBindViewHolder(FeatureTextHolder holder, int position) {
        Scope item = mDataList.get(position);

        // Rows without a cover URL hide the image view instead of showing the placeholder. Both
        // branches set visibility because the holder may still carry an earlier row's state.
        if (!TextUtils.isEmpty(item.getCoverImage())) {
            holder.mImageView.setVisibility(View.VISIBLE);
            mImageLoader.displayImage(item.getCoverImage(), holder.mImageView, mDisplayOptions);
        } else {
            holder.mImageView.setVisibility(View.GONE);
        }
        holder.mTitleView.setText(item.getCaption());
        holder.mCountView.setText(String.format(countFormat, item.viewCount));
        holder.mTimeView.setText(mTimeFormat.format(item.getCreationTime()));
        // Name, username and avatar are also reset in the no-owner branch, again because holders
        // are reused across positions.
        if (item.getOwner() != null) {
            holder.mNameView.setVisibility(View.VISIBLE);
            holder.mNameView.setText(item.getOwner().getName());
            holder.mUserNameView.setText(item.getOwner().getName());
            mImageLoader.displayImage(item.getOwner().getAvatar(), holder.mAvatarView, mDisplayOptions);
        } else {
            holder.mNameView.setVisibility(View.GONE);
            holder.mUserNameView.setText(null);
            holder.mAvatarView.setImageResource(R.drawable.avatar_default);
        }
        // The tag is the adapter position at bind time; mClickListener reads it back to find the
        // Scope.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(mClickListener);
        // A new listener is made on every bind so it captures this row's item; a tap on an item
        // with no owner does nothing.
        holder.mAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null && item.getOwner() != null) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, MeActivity.class);
                    intent.putExtra("UserId", item.getOwner().getId());
                    intent.putExtra("MediaUrl", item.getOwner().getAvatar());
                    mContext.startActivity(intent);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }


    /**
     * Shared by all rows. Example: a tap on the row tagged 3 sends textTopClick with "3", because
     * positions 0 to 4 count as top clicks. It then sends mainTextClick and opens
     * ScopeMineActivity with the Scope as the "Scope" extra. A row tagged 7 skips the first call.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            if(position<5){
                UmengClickUtils.textTopClick(mContext,String.valueOf(position));
            }
            UmengClickUtils.mainTextClick(mContext);
            Scope item = mDataList.get(position);

            Intent intent = new Intent();
            intent.setClass(mContext, ScopeMineActivity.class);
            intent.putExtra("Scope", item);
            mContext.startActivity(intent);
        }
    };


    /**
     * Each child view is looked up once when the holder is created, so binding does not repeat
     * findViewById.
     */
    public class FeatureTextHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public TextView mTitleView;
        public TextView mTimeView;
        public TextView mNameView;
        public TextView mCountView;
        public ImageView mAvatarView;
        public TextView mUserNameView;


        public FeatureTextHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.item_iv_image);
            mTitleView = (TextView) itemView.findViewById(R.id.item_tv_title);
            mTimeView = (TextView) itemView.findViewById(R.id.item_tv_time);
            mNameView = (TextView) itemView.findViewById(R.id.item_tv_name);
            mCountView = (TextView) itemView.findViewById(R.id.item_tv_count);
            mAvatarView = (ImageView) itemView.findViewById(R.id.item_iv_cover);
            mUserNameView = (TextView) itemView.findViewById(R.id.tv_username);

        }
    }
}
