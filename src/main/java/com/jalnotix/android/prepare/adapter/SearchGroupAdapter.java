/*
 * Adapter for group search results in an AdapterView. Each row shows the group's name, avatar,
 * description, follower and contained counts, and a follow-state button. Rows are recycled through
 * a ResultHolder kept in the view's tag. Taps on the row and on its add area are passed by
 * position to the OnResultIntemClickListener from setOnItemClickListener. That listener must be
 * set before any tap, because both handlers call it directly.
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

import java.util.ArrayList;
import java.util.List;

public class SearchGroupAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Replaced by the constructor and by setNewData; getCount calls size() on it, so it must never
     * be null.
     */
    private List<GroupInfoBean> data = new ArrayList<>();
    private ImageLoader mImageLoader;
    private OnResultIntemClickListener mOnResultIntemClickListener;

    public SearchGroupAdapter(Context context, List<GroupInfoBean> groupInfoBeens) {
        this.mContext = context;
        this.data = groupInfoBeens;
        this.mImageLoader = ScopeImageUtils.getImageLoader(context);
    }

    public void setOnItemClickListener(OnResultIntemClickListener onItemClickListener) {
        this.mOnResultIntemClickListener = onItemClickListener;
    }

    public void setNewData(List<GroupInfoBean> newData){
        this.data = newData;
        notifyDataSetChanged();
    }

    @Override public int getCount() {
        return data.size();
    }

    @Override public Object getItem(int i) {
        return data.get(i);
    }

    @Override public long getItemId(int i) {
        // The row id is simply the position.
        return i;
    }

    @Override public View getView(final int position, View contentView, ViewGroup viewGroup) {
        ResultHolder resultHolder;
        // Views are inflated and looked up only when no recycled view is offered; otherwise the
        // holder stored in the tag is reused.
        if(contentView == null){
            contentView = View.inflate(mContext, R.layout.item_search_group_result, null);
            resultHolder = new ResultHolder(contentView);
            contentView.setTag(resultHolder);
        }else {
            resultHolder = (ResultHolder)contentView.getTag();
        }

        if(data.get(position)!= null){
            resultHolder.name.setText(data.get(position).name);
            mImageLoader.displayImage(data.get(position).profile,resultHolder.groupAvatar);
            resultHolder.groupDescription.setText(data.get(position).mark);
            // Prefixing with "" turns the value into a String, so setText shows it as text instead
            // of treating a number as a resource id.
            resultHolder.fansNumber.setText(""+data.get(position).followNum);
            resultHolder.containNumber.setText(""+data.get(position).scopeNum);
            // Only the exact string "1" selects the have_add text, color and background; any other
            // value, null included, gets the to_add style. Both branches set all three properties,
            // so a recycled row never mixes styles.
            if("1".equals(data.get(position).followStatus)){
                resultHolder.isAdd.setText(R.string.have_add);
                resultHolder.isAdd.setTextColor(mContext.getResources().getColor(R.color.have_add));
                resultHolder.isAdd.setBackgroundResource(R.drawable.shape_search_group_have_add);
            }else{
                resultHolder.isAdd.setText(R.string.to_add);
                resultHolder.isAdd.setTextColor(mContext.getResources().getColor(R.color.have_not_add));
                resultHolder.isAdd.setBackgroundResource(R.drawable.shape_search_group_add);
            }
        }

        // New listeners are attached on every call so the captured position matches the row's
        // current item, not the item the recycled view held before.
        resultHolder.llAddToGroup.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                mOnResultIntemClickListener.addToGroup(position);
            }
        });

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                mOnResultIntemClickListener.onIntemClickListener(position);
            }
        });
        return contentView;
    }

    /**
     * Caches the row's view references so getView skips repeated lookups.
     */
    class ResultHolder{
        private TextView name;
        private ImageView groupAvatar;
        private TextView groupDescription;
        private TextView containNumber;
        private TextView fansNumber;
        private TextView isAdd;
        private LinearLayout llAddToGroup;

        public ResultHolder(View view){
            name = (TextView)view.findViewById(R.id.tv_group_name);
            groupAvatar = (ImageView)view.findViewById(R.id.iv_group_star_avatar);
            groupDescription = (TextView)view.findViewById(R.id.tv_group_description);
            containNumber = (TextView)view.findViewById(R.id.tv_msg_contain_number);
            fansNumber = (TextView)view.findViewById(R.id.tv_group_fans_number);
            isAdd = (TextView)view.findViewById(R.id.tv_group_add_comment);
            llAddToGroup = (LinearLayout)view.findViewById(R.id.ll_add_to_group);
        }
    }

    /**
     * Both callbacks receive the list position: the first for a tap on the whole row, addToGroup
     * for a tap on the add area.
     */
    public interface OnResultIntemClickListener{
        void onIntemClickListener(int position);
        void addToGroup(int position);
    }
}
