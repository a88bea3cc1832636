/*
 * Backs a list of groups with avatar, name, description and a follow button. It leaves every
 * action to a listener that the owner sets. Row taps and button taps pass only the row position to
 * that listener, which decides what to do. The owner can swap in a whole new list with setNewData,
 * which redraws the list.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.prepare.bean.GroupInfoBean;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.List;

/**
 * 明星关注的适配器
 *
 */
public class GroupFollowingAdapter extends BaseAdapter {

    private Context mContext;
    private List<GroupInfoBean> mGroupInfoBeen;
    /**
     * Must be set through setOnItemClickListener before any row is tapped, because both click
     * handlers call it without a null check.
     */
    private OnResultIntemClickListener mOnResultIntemClickListener;
    private ImageLoader mImageLoader;

    public GroupFollowingAdapter(Context context, List<GroupInfoBean> groupInfoBeen) {
        this.mGroupInfoBeen = groupInfoBeen;
        mContext = context;
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);
    }

    /**
     * Stores one listener; calling this again replaces the earlier one.
     */
    public void setOnItemClickListener(OnResultIntemClickListener onItemClickListener) {
        this.mOnResultIntemClickListener = onItemClickListener;
    }


    /**
     * Replaces the list reference rather than copying it, then asks the view to redraw every row.
     */
    public void setNewData(List<GroupInfoBean> newData) {
        mGroupInfoBeen = newData;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // Unlike the other adapters here, the list must not be null, since its size is read
        // directly.
        return mGroupInfoBeen.size();
    }

    @Override
    public Object getItem(int position) {
        return mGroupInfoBeen.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        GroupFollowingHolder groupFollowingHolder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_group_comment, null);
            groupFollowingHolder = new GroupFollowingHolder(convertView);
            convertView.setTag(groupFollowingHolder);
        } else {
            groupFollowingHolder = (GroupFollowingHolder) convertView.getTag();
        }

        // A null entry leaves the row's text, image and button style as they were, but the click
        // handlers below are still attached.
        if (mGroupInfoBeen.get(position) != null) {
            groupFollowingHolder.name.setText(mGroupInfoBeen.get(position).name);
            mImageLoader.displayImage(mGroupInfoBeen.get(position).profile, groupFollowingHolder.groupAvatar);
            groupFollowingHolder.groupDescription.setText(mGroupInfoBeen.get(position).mark);

            // Reads followStatus, where "1" means followed; any other value, null included, shows
            // the follow prompt.
            if ("1".equals(mGroupInfoBeen.get(position).followStatus)) {
                groupFollowingHolder.isAdd.setText(R.string.have_add);
                groupFollowingHolder.isAdd.setTextColor(mContext.getResources().getColor(R.color.have_add));
                groupFollowingHolder.isAdd.setBackgroundResource(R.drawable.shape_search_group_have_add);
            } else {
                groupFollowingHolder.isAdd.setText(R.string.to_add);
                groupFollowingHolder.isAdd.setTextColor(mContext.getResources().getColor(R.color.have_not_add));
                groupFollowingHolder.isAdd.setBackgroundResource(R.drawable.shape_search_group_add);
            }
        }


        // The row position is captured when the row is drawn, so the listener gets the index into
        // the list as it was at that time.
        groupFollowingHolder.llAddToGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnResultIntemClickListener.addToGroup(position);
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnResultIntemClickListener.onIntemClickListener(position);
            }
        });
        return convertView;
    }

    /**
     * Keeps the row's views so a recycled row skips the lookups by id.
     */
    private class GroupFollowingHolder {

        private TextView name;
        private TextView groupDescription;
        private TextView isAdd;
        private ImageView groupAvatar;
        private LinearLayout llAddToGroup;

        public GroupFollowingHolder(View view) {
            name = (TextView) view.findViewById(R.id.tv_group_name);
            groupAvatar = (ImageView) view.findViewById(R.id.iv_group_star_avatar);
            groupDescription = (TextView) view.findViewById(R.id.tv_group_description);
            isAdd = (TextView) view.findViewById(R.id.tv_group_add_comment);
            llAddToGroup = (LinearLayout) view.findViewById(R.id.ll_add_to_group);
        }
    }

    /**
     * Callbacks that receive the row position: one for the follow button and one for a tap on the
     * rest of the row.
     */
    public interface OnResultIntemClickListener {
        void addToGroup(int i);

        void onIntemClickListener(int i);
    }
}
