/*
 * Binds a list of FeatureItemUser items to inflated user cards, loading each item's imagePath into
 * the avatar and its label into the name text. Each bound row stores its item as the view tag, and
 * one shared click listener reads that tag to open MeActivity for the chosen user.
 */
package com.jalnotix.android.prepare;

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
import com.jalnotix.shared.dto.FeatureItemUser;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.List;

public class UserRecyclerAdapter extends RecyclerView.Adapter {

    private Context mContext;
    /**
     * Held by reference, so later changes to this list show only after the adapter is notified;
     * getItemCount and onBindViewHolder both read it directly.
     */
    private List<FeatureItemUser> mUserList;
    private LayoutInflater mInflater;
    private ImageLoader mImageLoader;

    public UserRecyclerAdapter(Context context, List<FeatureItemUser> dataList) {
        this.mContext = context;
        this.mUserList = dataList;
        this.mInflater = LayoutInflater.from(mContext);
        this.mImageLoader = ScopeImageUtils.getImageLoader(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the layout's params apply.
        View view = mInflater.inflate(R.layout.item_user_layout, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        FeatureItemUser itemUser = mUserList.get(position);
        mImageLoader.displayImage(itemUser.imagePath, ((UserViewHolder) holder).mUserAvatar);
        ((UserViewHolder) holder).mUserNameTv.setText(itemUser.label);

        // The tag must be reset on every bind because holders are reused for other positions;
        // without it the shared listener would open the user previously shown in this row.
        holder.itemView.setTag(itemUser);
        holder.itemView.setOnClickListener(mClickListener);
        ((UserViewHolder) holder).mCardView.setBasedOnWidth();
    }

    @Override
    public int getItemCount() {
        return mUserList.size();
    }

    /**
     * Looks up the avatar, name and card views once per inflated row, so binding avoids repeated
     * findViewById calls.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        public ImageView mUserAvatar;
        public TextView mUserNameTv;
        public AspectRatioCardView mCardView;
        public UserViewHolder(View view) {
            super(view);
            mUserAvatar = (ImageView)view.findViewById(R.id.iv_item_user_avater);
            mUserNameTv = (TextView)view.findViewById(R.id.tv_item_user_name);
            mCardView = (AspectRatioCardView)view.findViewById(R.id.view_ratio);
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UmengClickUtils.homeUserClick(mContext);
            // The tag set in onBindViewHolder gives the clicked item; its id and imagePath go to
            // MeActivity under the keys UserId and MediaUrl.
            FeatureItemUser itemUser = ((FeatureItemUser)v.getTag());
            Intent intent = new Intent(mContext, MeActivity.class);
            intent.putExtra("UserId", itemUser.id);
            intent.putExtra("MediaUrl", itemUser.imagePath);
            mContext.startActivity(intent);
        }
    };
}
