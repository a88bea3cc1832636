/*
 * Binds FeatureItem entries to RecyclerView cards on the home inspiration feed. Each card shows a
 * main image, the owner's name and avatar, a title, an optional description and a view count.
 * Items of type SCOPE also get a grid of attached thumbnails and a media count badge; all other
 * types show a single-image block. Every bind stores the adapter position in the view tags, and
 * one shared click listener reads it back. It then opens either the scope screen (through
 * goScopeActivity, which also reports the click) or the owner's profile.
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
import com.jalnotix.android.prepare.bean.ImageInfo;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.shared.dto.FeatureItem;
import com.jalnotix.shared.dto.FeatureItemType;
import com.jalnotix.shared.dto.PicInfo;
import com.jalnotix.shared.dto.Scope;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.ArrayList;

/**
 * 实现图集 混集同时的 首页 灵感 适配器
 */
public class MainMixedRecyclerAdapter extends RecyclerView.Adapter<MainMixedRecyclerAdapter.MixedHolder> {
    /**
     * The context inflates layouts, builds image-grid adapters and starts activities from click
     * handlers.
     */
    private Context mContext;
    /**
     * This list is read by position both in onBindViewHolder and in the click listener, so it must
     * still match the displayed cards when a click arrives.
     */
    private ArrayList<FeatureItem> mDataList;
    private DisplayImageOptions mDisplayOptions;
    private ImageLoader mImageLoader;
    private LayoutInflater mInflater;


    public MainMixedRecyclerAdapter(Context context, ArrayList<FeatureItem> dataList) {
        this.initData(context);
        this.mDataList = dataList;
    }

    private void initData(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mImageLoader = ScopeImageUtils.getImageLoader(context);

        // The same gradient drawable stands in while an image loads, when its URI is empty and
        // when loading fails. These options are used for both the main image and the avatar.
        this.mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.scopegradiant)
                .showImageForEmptyUri(R.drawable.scopegradiant)
                .showImageOnFail(R.drawable.scopegradiant)
                .build();
    }

    @Override
    public MixedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card is inflated without a parent, so RecyclerView supplies the layout parameters
        // for it.
        View view = mInflater.inflate(R.layout.item_main_mixed, null);
        return new MixedHolder(view);
    }

    @Override
    public void onBindViewHolder(MixedHolder holder, int position) {
        final FeatureItem item = mDataList.get(position);
        /**显示首页图片*/
        mImageLoader.displayImage(item.getImagePath(), holder.mImageView, mDisplayOptions);
        /**显示 发布Scope 的 用户名 和 头像*/
        if (item.owner != null) {
            holder.mUserNameView.setVisibility(View.VISIBLE);
            holder.mUserNameView.setText(item.owner.name);
            mImageLoader.displayImage(item.owner.avatar, holder.mAvatarView, mDisplayOptions);
        } else {
            holder.mUserNameView.setVisibility(View.GONE);
            holder.mAvatarView.setImageResource(R.drawable.avatar_default);
        }
        /**标题*/
        holder.mTitleView.setText(item.getLabel());

        /**是否有描述字段*/
        if(!TextUtils.isEmpty(item.description)){
            holder.mDescriptionView.setVisibility(View.VISIBLE);
            /**去掉换行符*/
            holder.mDescriptionView.setText(item.description.trim().replace("\n", ""));
        } else {
            holder.mDescriptionView.setVisibility(View.GONE);
        }

        /**图集分类*/
        if(item.getFeatureItemType() == FeatureItemType.SCOPE){
            holder.mSingleLayout.setVisibility(View.GONE);

            if (item.attachImages != null && item.attachImages.size() > 0) {
                holder.mGridLayout.setVisibility(View.VISIBLE);

                // Each attached PicInfo is copied into an ImageInfo holding its thumbnail URL,
                // width and height, which is the form LiveImageAdapter takes.
                ArrayList<ImageInfo> dateInfo = new ArrayList<ImageInfo>();

                for (PicInfo itemInfo : item.attachImages) {
                    ImageInfo imageInfo = new ImageInfo(itemInfo.tImgUrl, itemInfo.tWidth, itemInfo.tHeight);
                    dateInfo.add(imageInfo);
                }

                /**显示图集缩略图*/
                holder.mGridLayout.setAdapter(new LiveImageAdapter(mContext, dateInfo,
                        item.stats == null ? -1 : item.stats.mediaCount));

                // Tapping any thumbnail opens the same scope as tapping the card. The cell
                // position is ignored.
                holder.mGridLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        goScopeActivity(item);
                    }
                });

            } else {
                holder.mGridLayout.setVisibility(View.GONE);
            }

            holder.mFlagTv.setText(R.string.atlas);
            holder.mFlagTv.setBackgroundResource(R.drawable.shape_scope);

            /**显示图集的图片数量，超过99显示99+*/
            holder.mMediaLayout.setVisibility(View.VISIBLE);
            // Counts above 99 are capped: 150 shows "99+", 99 shows "99" and 42 shows "42".
            // Missing stats clear the text so a recycled card does not keep an old count.
            if (item.stats != null) {
                if (item.stats.mediaCount > 99) {
                    holder.mMediaCountTv.setText("99+");
                } else {
                    holder.mMediaCountTv.setText(String.valueOf(item.stats.mediaCount));
                }
            } else {
                holder.mMediaCountTv.setText("");
            }
        } else {
            // Non-SCOPE items hide both the thumbnail grid and the media-count row. They also take
            // the diagram label with the mixed-style background.
            holder.mGridLayout.setVisibility(View.GONE);
            holder.mSingleLayout.setVisibility(View.VISIBLE);

            holder.mFlagTv.setText(R.string.diagram);
            holder.mFlagTv.setBackgroundResource(R.drawable.shape_mix);
            /**这个地方容易混乱，当type是scope的时候，显示图集 当Type是mixed的时候 是图文结合的互动效果*/
            holder.mMediaLayout.setVisibility(View.GONE);
        }
        /**显示观看次数*/
        if (item.stats != null) {
            holder.mCountView.setText(String.valueOf(item.stats.getViewCount()));
        } else {
            holder.mCountView.setText("");
        }

        // The position is stored as an Integer tag on both clickable views. The shared listener
        // casts it back and indexes mDataList with it. The listener is set again on each bind, so
        // the tag always matches the latest binding.
        holder.itemView.setTag(position);
        holder.mUserNameView.setTag(position);
        holder.itemView.setOnClickListener(mClickListener);
        holder.mUserNameView.setOnClickListener(mClickListener);
    }
    /**实现一个监听事件 单击 事件 和 单击用户名事件*/
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            final FeatureItem item = mDataList.get(position);
            switch (v.getId()) {
                case R.id.rl_container:
                    goScopeActivity(item);
                    break;
                case R.id.item_tv_username:
                    if (item == null || item.owner == null) {
                        return;
                    }
                    Intent mAvatarIntent = new Intent(mContext, MeActivity.class);
                    mAvatarIntent.putExtra("UserId", Long.parseLong(item.owner.id));
                    mAvatarIntent.putExtra("MediaUrl", item.owner.avatar);
                    mContext.startActivity(mAvatarIntent);
                    break;
            }
        }
    };
    //点击后 进入ScopeMineActivity
    private void goScopeActivity(FeatureItem item) {
        Scope scope = new Scope();
        scope.setId(Long.parseLong(item.getKey()));
        scope.setCaption(item.getLabel());
        scope.setCoverImage(item.getImagePath());
        scope.setH5Url(item.h5Url);
        scope.contentType = item.getFeatureItemType() == FeatureItemType.MIXED ? "MIXED" : "PHOTO";
        /**进入友盟统计首页灵感的点击事件*/
        UmengClickUtils.mainItemClick(mContext,scope.getId());

        Intent intent = new Intent(mContext, ScopeMineActivity.class);
        intent.putExtra("Scope", scope);
        intent.putExtra("ScopeId", scope.getId());
        intent.putExtra("ScopeName", item.getLabel() == null ? "" : item.getLabel());
        mContext.startActivity(intent);
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty, so no card is bound.
        return mDataList == null ? 0 : mDataList.size();
    }

    /**
     * 首邮列表项ViewHolder
     * A standard ViewHolder implement
     */
    public class MixedHolder extends RecyclerView.ViewHolder {

        /**
         * Fields are looked up once per inflated card. Every bind sets both visible and gone
         * states, so the values left from a recycled card are overwritten.
         */
        public ImageView mImageView;
        public TextView mTitleView;
        public TextView mCountView;
        public ImageView mAvatarView;
        public TextView mFlagTv;
        public TextView mUserNameView;
        public TextView mDescriptionView;
        public TextView mMediaCountTv;

        public View mSingleLayout;
        public GridView mGridLayout;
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
            mSingleLayout = itemView.findViewById(R.id.view_single);
            mGridLayout = (GridView) itemView.findViewById(R.id.gv_pic_all);

        }
    }
}
