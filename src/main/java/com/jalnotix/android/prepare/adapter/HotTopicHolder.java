/*
 * Holds the views of one hot-topic row for a RecyclerView: a photo, a message text and a visit
 * count.
 */
package com.jalnotix.android.prepare.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnotix.android.R;

/**
 * 热门主题视图
 */
class HotTopicHolder extends RecyclerView.ViewHolder {
    /**
     * Same object as itemView, kept so callers can attach listeners to the whole row.
     */
    public View mView;
    public ImageView ivPhoto;
    public TextView tvMsg;
    public TextView tvVisitNumber;
    public HotTopicHolder(View itemView) {
        super(itemView);
        mView = itemView;
        ivPhoto = (ImageView) itemView.findViewById(R.id.iv_hot_topic_photo);
        tvMsg = (TextView) itemView.findViewById(R.id.tv_hot_topic_msg);
        tvVisitNumber = (TextView) itemView.findViewById(R.id.tv_hot_topic_visitnumber);
    }
}
