/*
 * Binds FoundItemUser records to item_found_it rows, showing name, signature, avatar and a follow
 * label. The label's text and the row background depend on each record's following flag. Two areas
 * in each row, the avatar and the follow block, use this adapter as their click listener. The
 * bound record is stored as their view tag, and onClick hands that tag to the registered listener.
 * The constructor keeps the caller's list by reference, so edits to it show once the caller
 * notifies the adapter.
 */
package com.jalnotix.android.activity.find.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalnotix.android.R;
import com.jalnotix.shared.dto.FoundItemUser;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.List;

public class FindItRecyclerViewAdapter extends
        RecyclerView.Adapter<FoundItHolder> implements View.OnClickListener {
    private List<FoundItemUser> mFindList;
    private Context mContext;
    private final DisplayImageOptions mDisplayOptions;

    private onRecyclerViewItemClickListener mOnRecyclerViewItemClickListener = null;
    private ImageLoader mImageLoader;

    public FindItRecyclerViewAdapter(List<FoundItemUser> list, Context context) {
        mFindList = list;
        mContext = context;
        // The default avatar covers loading, an empty URI and failure. RGB_565 stores 2 bytes per
        // pixel instead of 4, and images are cached in memory and on disk with EXIF orientation
        // applied. new Handler() binds to the constructing thread's Looper, so the adapter must be
        // built on a thread that has one, normally the main thread.
        this.mDisplayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_default)
                .showImageForEmptyUri(R.drawable.avatar_default)
                .showImageOnFail(R.drawable.avatar_default)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .displayer(new SimpleBitmapDisplayer()).handler(new Handler())
                .build();
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no listener is set. Both clickable areas carry the same record,
        // so the listener gets the row's user whichever area was tapped.
        if (mOnRecyclerViewItemClickListener != null) {
            mOnRecyclerViewItemClickListener.onItemClick(v,
                    (FoundItemUser) v.getTag());
        }
    }

    public void setOnItemClickListener(
            onRecyclerViewItemClickListener listener) {
        mOnRecyclerViewItemClickListener = listener;
    }

    @Override
    public FoundItHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_found_it, parent, false);
        FoundItHolder foundItholder = new FoundItHolder(itemView);
        // Listeners are attached once per holder, not on every bind. The tags refreshed in
        // onBindViewHolder decide which record a recycled holder reports.
        foundItholder.mAvatar.setOnClickListener(this);
        foundItholder.mLinearLayout.setOnClickListener(this);
        return foundItholder;
    }

    @Override
    public void onBindViewHolder(FoundItHolder holder, final int position) {
        holder.tvName.setText(mFindList.get(position).name);
        holder.tvIntroduce.setText(mFindList.get(position).signature);
        // A null or empty avatar cancels any pending load, clears the image and sets the default
        // drawable as the background.
        if (!TextUtils.isEmpty(mFindList.get(position).avatar)) {
            mImageLoader.displayImage(mFindList.get(position).avatar,
                    holder.ivPhoto, mDisplayOptions);
        } else {
            // Cancelling stops an earlier load for this recycled ImageView from finishing later
            // and showing another user's photo.
            mImageLoader.cancelDisplayTask(holder.ivPhoto);
            holder.ivPhoto.setImageDrawable(null);
            holder.ivPhoto.setBackgroundResource(R.drawable.avatar_default);
        }
        // Tags are rewritten on every bind so that recycled rows report their current record.
        holder.mAvatar.setTag(mFindList.get(position));
        holder.mLinearLayout.setTag(mFindList.get(position));
        // A followed user gets the attentioned text and the checked shape; otherwise the row gets
        // the attention text and the unchecked shape.
        if (mFindList.get(position).following) {
            holder.follow.setText(R.string.attentioned);
            holder.mLinearLayout
                    .setBackgroundResource(R.drawable.shape_item_find_it_checked);
        } else {
            holder.follow.setText(R.string.attention);
            holder.mLinearLayout
                    .setBackgroundResource(R.drawable.shape_item_find_it_unchecked);
        }
    }

    @Override
    public int getItemCount() {
        // mFindList must be non-null, since the constructor does not check it.
        return mFindList.size();
    }

    public static interface onRecyclerViewItemClickListener {
        void onItemClick(View view, FoundItemUser data);
    }
}
