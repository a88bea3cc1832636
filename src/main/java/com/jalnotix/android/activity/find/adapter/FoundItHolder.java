/*
 * Caches the views of one item_found_it row so the adapter can bind without looking them up again.
 * The casts require the layout to declare these ids with matching view types. For example,
 * ll_found_it_follow and ll_find_it_avatar must be LinearLayouts, or construction throws
 * ClassCastException.
 */
package com.jalnotix.android.activity.find.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnotix.android.R;

class FoundItHolder extends RecyclerView.ViewHolder {
    public ImageView ivPhoto;
    public TextView tvName;
    public TextView tvIntroduce;
    public TextView follow;
    public ImageView add;
    public View mItemView;
    public LinearLayout mLinearLayout;
    /**
     * mAvatar and mLinearLayout are the two views whose clicks FindItRecyclerViewAdapter forwards.
     */
    public LinearLayout mAvatar;

    public FoundItHolder(View itemView) {
        super(itemView);
        mItemView = itemView;
        this.ivPhoto = (ImageView) mItemView
                .findViewById(R.id.iv_found_it_photo);
        this.tvName = (TextView) mItemView.findViewById(R.id.tv_found_it_name);
        this.tvIntroduce = (TextView) mItemView
                .findViewById(R.id.tv_found_it_introduce);
        this.follow = (TextView) mItemView.findViewById(R.id.tv_found_it_follow);
        this.add = (ImageView) mItemView.findViewById(R.id.iv_found_it_follow);
        this.mLinearLayout = (LinearLayout) mItemView
                .findViewById(R.id.ll_found_it_follow);
        this.mAvatar = (LinearLayout) mItemView
                .findViewById(R.id.ll_find_it_avatar);
    }
}
