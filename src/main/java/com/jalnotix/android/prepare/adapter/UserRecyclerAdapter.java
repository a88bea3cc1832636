/*
 * Shows a list of FeatureItemUser entries as cards, each with an avatar loaded through the shared
 * image loader and the user's label as the name. The adapter reads the list it was given directly,
 * so changes to that list appear only after the caller notifies the adapter. A tap on any card
 * records a click event and opens MeActivity for the user stored in that card's tag.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.me.MeActivity;
import com.jalnotix.android.customview.cardview.AspectRatioCardView;
import com.jalnotix.android.prepare.utils.UmengClickUtils;
import com.jalnotix.shared.dto.FeatureItemUser;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.List;

public class UserRecyclerAdapter extends RecyclerView.Adapter{
    private Context mContext;
    /**
     * Held by reference, not copied. Its size is the row count and each position indexes into it.
     */
    private List<FeatureItemUser> mUserList;
    private ImageLoader mImageLoader;
    private LayoutInflater mInflater;

    public UserRecyclerAdapter(Context context, List<FeatureItemUser> dataList) {
        mContext = context;

        mUserList = dataList;
        mInflater = LayoutInflater.from(context);
        mImageLoader = ScopeImageUtils.getImageLoader(context);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is inflated without attaching it to the parent, as RecyclerView requires, so
        // the list itself adds and removes rows.
        return new UserViewHolder(mInflater.inflate(R.layout.item_user_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FeatureItemUser itemUser = mUserList.get(position);

        // load avatar url
        mImageLoader.displayImage(itemUser.imagePath, ((UserViewHolder)holder).mUserAvatar);
        // load user name
        ((UserViewHolder)holder).mUserNameTv.setText(itemUser.label);


        // The tag carries the bound item to the single shared click listener, which has no other
        // way to tell which row was tapped. It is set again on every bind because holders are
        // recycled across positions.
        holder.itemView.setTag(itemUser);
        holder.itemView.setOnClickListener(mClickListener);
        ((UserViewHolder)holder).mCardView.setBasedOnWidth();
    }

    @Override
    public int getItemCount() {
        return mUserList.size();
    }

    private class UserViewHolder extends RecyclerView.ViewHolder{
        public ImageView mUserAvatar;

        public TextView mUserNameTv;
        public AspectRatioCardView mCardView;

        public UserViewHolder(View view) {
            super(view);
            mUserAvatar = (ImageView) view.findViewById(R.id.iv_item_user_avater);
            mUserNameTv = (TextView) view.findViewById(R.id.tv_item_user_name);
            mCardView = (AspectRatioCardView)view.findViewById(R.id.view_ratio);
        }
    }

    /**
     * One listener serves all rows. It reads the item back from the view tag set in
     * onBindViewHolder, so it depends on that bind having run for the tapped view.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UmengClickUtils.homeUserClick(mContext);
            FeatureItemUser itemUser = (FeatureItemUser) v.getTag();
            Intent intent = new Intent(mContext, MeActivity.class);
            // MeActivity receives the user's id and avatar path under these two keys.
            intent.putExtra("UserId", itemUser.id);
            intent.putExtra("MediaUrl", itemUser.imagePath);
            mContext.startActivity(intent);
        }
    };
}
