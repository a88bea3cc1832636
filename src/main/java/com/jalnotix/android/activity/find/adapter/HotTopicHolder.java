/*
 * Caches the photo, caption and visit-count views of one item_hot_topic row.
 * HotTopicRecyclerViewAdapter fills them and uses mItemView as the clickable area.
 */
package com.jalnotix.android.activity.find.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotix.android.R;

class HotTopicHolder extends RecyclerView.ViewHolder {
    public ImageView ivPhoto;
    public TextView tvMsg;
    public TextView tvVisitNumber;
    public View mItemView;

    public HotTopicHolder(View itemView) {
        super(itemView);
        mItemView = itemView;
        this.ivPhoto = (ImageView) itemView
                .findViewById(R.id.iv_hot_topic_photo);
        this.tvMsg = (TextView) itemView.findViewById(R.id.tv_hot_topic_msg);
        this.tvVisitNumber = (TextView) itemView
                .findViewById(R.id.tv_hot_topic_visitnumber);
    }
}
