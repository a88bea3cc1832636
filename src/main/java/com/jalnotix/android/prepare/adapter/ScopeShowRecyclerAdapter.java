/*
 * Binds ScopeInfoBean items into RecyclerView rows and routes taps on them to other screens. Each
 * row shows the owner's name and avatar, a caption, an optional description, a media area and a
 * view count. The media area depends on contentType: "MIXED" items show one cover image in the
 * single layout, and all other items show attachImages in a nested GridView backed by
 * LiveImageAdapter. Row taps and username taps share one listener that reads the row position from
 * the view's tag, so onBindViewHolder must set those tags before a click can be handled. Row taps
 * and grid-cell taps both end in goScopeActivity.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.activity.scope.ScopeMineActivity;
import com.jalnotix.android.prepare.bean.ScopeInfoBean;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ScopeShowRecyclerAdapter extends RecyclerView.Adapter<ScopeShowRecyclerAdapter.MixedHolder> {
    /**
     * Starts as an empty list, but the constructor or setNewData may replace it with null;
     * getItemCount treats null as zero rows.
     */
    private List<ScopeInfoBean> mDataList = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Swaps the list reference rather than copying it, then redraws every row.
     */
    public void setNewData(List<ScopeInfoBean> data) {
        mDataList = data;
        notifyDataSetChanged();
    }

    public ScopeShowRecyclerAdapter(Context context, List<ScopeInfoBean> dataList) {
        // Runs before the list is stored so the inflater, image loader and display options exist
        // before any bind.
        initData(context);
        mDataList = dataList;
    }

    private void initData(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);
        // One placeholder drawable covers loading, an empty URI and a failed load, so image slots
        // always show something while the real image is missing.
        mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.scopegradiant)
                .showImageForEmptyUri(R.drawable.scopegradiant)
                .showImageOnFail(R.drawable.scopegradiant).build();
    }

    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptions;

    @Override
    public MixedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root the inflated layout's own layout_ attributes are not applied against
        // the RecyclerView parent.
        return new MixedHolder(mInflater.inflate(R.layout.item_scope_show, null));
    }

    @Override
    public void onBindViewHolder(MixedHolder holder, int position) {
        // Every branch below sets visibility both ways because holders are recycled; a view hidden
        // for one item would otherwise stay hidden for the next one bound to it.
        final ScopeInfoBean item = mDataList.get(position);
        if (item.owner != null) {
            holder.mUserNameView.setVisibility(View.VISIBLE);
            holder.mUserNameView.setText(item.owner.name);
            mImageLoader.displayImage(item.owner.avatar, holder.mAvatarView, mDisplayOptions);
        } else {
            holder.mUserNameView.setVisibility(View.GONE);
            // Without an owner the avatar comes from a local drawable, not the image loader.
            holder.mAvatarView.setImageResource(R.drawable.avatar_default);
        }
        holder.mTitleView.setText(item.caption);
        if (!TextUtils.isEmpty(item.description)) {
            holder.mDescriptionView.setVisibility(View.VISIBLE);
            // Trims and then removes line breaks, so "  a\nb " is shown as "ab".
            holder.mDescriptionView.setText(item.description.trim().replace("\n", ""));
        } else {
            holder.mDescriptionView.setVisibility(View.GONE);
        }
        // TextUtils.equals accepts null, so an item whose contentType is null takes this grid
        // branch.
        if (!TextUtils.equals("MIXED", item.contentType)) {
            holder.mSingleLayout.setVisibility(View.GONE);
            if (item.attachImages != null && item.attachImages.size() > 0) {
                holder.mGridLayout.setVisibility(View.VISIBLE);
                // A new grid adapter is built on every bind; mediaCount is passed through, or -1
                // when stats is null.
                holder.mGridLayout.setAdapter(new LiveImageAdapter(mContext, item.attachImages, item.stats == null ? -1 : item.stats.mediaCount));
                holder.mGridLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        goScopeActivity(item);
                    }
                });
            } else {
                holder.mGridLayout.setVisibility(View.GONE);
            }
        } else {
            // A MIXED item with no cover hides both media areas.
            if (!TextUtils.isEmpty(item.coverImage)) {
                mImageLoader.displayImage(item.coverImage, holder.mImageView, mDisplayOptions);
                holder.mGridLayout.setVisibility(View.GONE);
                holder.mSingleLayout.setVisibility(View.VISIBLE);
            } else {
                holder.mGridLayout.setVisibility(View.GONE);
                holder.mSingleLayout.setVisibility(View.GONE);
            }
        }
        if (item.stats != null) {
            holder.mCountView.setText(String.valueOf(item.stats.getViewCount()));
        } else {
            // Cleared explicitly so a recycled row does not keep the previous item's count.
            holder.mCountView.setText("");
        }
        // Stores the adapter position at bind time; the shared listener casts it back to Integer
        // to look up the item.
        holder.itemView.setTag(position);
        holder.mUserNameView.setTag(position);
        holder.itemView.setOnClickListener(mClickListener);
        holder.mUserNameView.setOnClickListener(mClickListener);
    }

    /**
     * Chooses its action by view id: rl_container opens the scope, and item_tv_username opens
     * MeActivity for the owner. Long.parseLong throws NumberFormatException if the owner id is not
     * a decimal number.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer)v.getTag();
            ScopeInfoBean item = mDataList.get(position);
            switch (v.getId()) {
                case R.id.rl_container: {
                    goScopeActivity(item);
                    break;
                }
                case R.id.item_tv_username: {
                    if (item != null && item.owner != null) {
                        Intent mAvatarIntent = new Intent(mContext, MeActivity.class);
                        mAvatarIntent.putExtra("UserId", Long.parseLong(item.owner.id));
                        mAvatarIntent.putExtra("MediaUrl", item.owner.avatar);
                        mContext.startActivity(mAvatarIntent);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Copies only id, caption, coverImage, h5Url and contentType into a new Scope, so every other
     * field keeps its default. The id is also sent as a separate "ScopeId" extra.
     */
    private void goScopeActivity(ScopeInfoBean item) {
        Scope scope = new Scope();
        scope.setId(item.id);
        scope.setCaption(item.caption);
        scope.setCoverImage(item.coverImage);
        scope.setH5Url(item.h5Url);
        scope.contentType = item.contentType;
        Intent intent = new Intent(mContext, ScopeMineActivity.class);
        intent.putExtra("Scope", scope);
        intent.putExtra("ScopeId", scope.getId());
        mContext.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    /**
     * Looks up the row's views once when the holder is created, so binding does no findViewById
     * calls.
     */
    public class MixedHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public TextView mTitleView;
        public TextView mCountView;
        public ImageView mAvatarView;
        public TextView mUserNameView;
        public TextView mDescriptionView;
        public View mSingleLayout;
        public GridView mGridLayout;
        public MixedHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.item_iv_image);
            mTitleView = (TextView) itemView.findViewById(R.id.item_tv_title);
            mCountView = (TextView) itemView.findViewById(R.id.item_tv_count);
            mAvatarView = (ImageView) itemView.findViewById(R.id.item_iv_cover);
            mUserNameView = (TextView) itemView.findViewById(R.id.item_tv_username);
            mDescriptionView = (TextView) itemView.findViewById(R.id.item_tv_description);
            mSingleLayout = itemView.findViewById(R.id.view_single);
            mGridLayout = (GridView) itemView.findViewById(R.id.gv_pic_all);
        }
    }
}
