/*
 * Backs a ListView of groups in which each GroupInfoBean row shows a name, an avatar, a
 * description, a follower count, a contained count and a follow-state button. The list is held by
 * reference, and setNewData swaps it wholesale and then triggers a redraw. Rows are recycled
 * through a GroupHolder kept in the view's tag, and getView rebinds the fields on each call. Taps
 * are forwarded by position to the OnResultIntemClickListener, so setOnItemClickListener is
 * expected to be called before rows can be tapped.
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
import com.jalnotix.utils.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Package：com.jalnotix.android.prepare.adapter
 */
public class StarGroupAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Starts as an empty list, but the constructor replaces it with the caller's list, so the
     * adapter shares that list rather than owning a copy.
     */
    private List<GroupInfoBean> data = new ArrayList<>();
    private ImageLoader mImageLoader;
    private OnResultIntemClickListener mOnResultIntemClickListener;

    public StarGroupAdapter(Context mContext, List<GroupInfoBean> data) {
        this.mContext = mContext;
        this.data = data;
        // The image loader is fetched once here and reused for every row's avatar.
        mImageLoader = ScopeImageUtils.getImageLoader(this.mContext);
    }

    public void setOnItemClickListener(OnResultIntemClickListener onItemClickListener){
        this.mOnResultIntemClickListener = onItemClickListener;
    }

    /**
     * Replaces the list reference and notifies the ListView, so getCount and getView then read the
     * new list.
     */
    public void setNewData(List<GroupInfoBean> newData){
        this.data = newData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot rather than a particular group
        // once the data changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GroupHolder resultHolder = null;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // holder is cached in the tag; otherwise the cached holder is reused and the findViewById
        // lookups are skipped.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_star_group, null);
            resultHolder = new GroupHolder(convertView);
            convertView.setTag(resultHolder);
        } else {
            resultHolder = (GroupHolder) convertView.getTag();
        }
        // For a null entry nothing is rebound, so a recycled row keeps whatever it showed before.
        if (data.get(position) != null) {
            resultHolder.name.setText(data.get(position).name);
            mImageLoader.displayImage(data.get(position).profile, resultHolder.groupAvatar);
            resultHolder.groupDescription.setText(data.get(position).mark);
            resultHolder.fansNumber.setText(ScopeUtils.countToString(data.get(position).followNum));
            resultHolder.containNumber.setText(data.get(position).scopeNum+"");
            // Only a followStatus of exactly "1" counts as already added; any other value,
            // including null, shows the add state. Both branches set the text, colour and
            // background, so a recycled row never keeps the other state.
            if ("1".equals(data.get(position).followStatus)) {
                resultHolder.isAdd.setText(R.string.have_add);
                resultHolder.isAdd.setTextColor(mContext.getResources().getColor(R.color.have_add));
                resultHolder.isAdd.setBackgroundResource(R.drawable.shape_search_group_have_add);
            } else {
                resultHolder.isAdd.setText(R.string.to_add);
                resultHolder.isAdd.setTextColor(mContext.getResources().getColor(R.color.have_not_add));
                resultHolder.isAdd.setBackgroundResource(R.drawable.shape_search_group_add);
            }
        }

        // Listeners are reattached on every bind so that the captured position matches the row's
        // current position after recycling.
        resultHolder.llAddToGroup.setOnClickListener(new View.OnClickListener() {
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

    class GroupHolder {

        private TextView name;
        private ImageView groupAvatar;
        private TextView groupDescription;
        private TextView containNumber;
        private TextView fansNumber;
        private TextView isAdd;
        private LinearLayout llAddToGroup;


        public GroupHolder(View view) {
            name = (TextView) view.findViewById(R.id.tv_group_name);
            groupAvatar = (ImageView) view.findViewById(R.id.iv_group_star_avatar);
            groupDescription = (TextView) view.findViewById(R.id.tv_group_description);
            containNumber = (TextView) view.findViewById(R.id.tv_msg_contain_number);
            fansNumber = (TextView) view.findViewById(R.id.tv_group_fans_number);
            isAdd = (TextView) view.findViewById(R.id.tv_group_add_comment);
            llAddToGroup = (LinearLayout) view.findViewById(R.id.ll_add_to_group);
        }
    }

    /**
     * Callback for taps: onIntemClickListener fires for the whole row, and addToGroup fires for
     * the add area.
     */
    public interface OnResultIntemClickListener{
        void onIntemClickListener(int position);
        void addToGroup(int position);
    }
}
