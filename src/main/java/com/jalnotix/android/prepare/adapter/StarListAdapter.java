/*
 * Feeds a three-column grid of stars, with each cell showing a round avatar and a name. getCount
 * pads the item count up to the next multiple of three, and getView fills the cells past the real
 * list with an empty name and a placeholder drawable so the last row is complete. The list is
 * shared by reference and replaced through updataData, which also triggers a redraw.
 */
package com.jalnotix.android.prepare.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalnotix.android.R;
import com.jalnotix.android.activity.find.view.RoundImageView;
import com.jalnotix.android.prepare.bean.StarItemBean;
import com.jalnotix.utils.ScopeImageUtils;

import java.util.List;

/**
 * Package：com.jalnotix.android.prepare.adapter
 */
public class StarListAdapter extends BaseAdapter {
    private List<StarItemBean> mStarItemBeen;
    private Context mContext;
    private ImageLoader mImageLoader;

    public StarListAdapter(List<StarItemBean> mlist, Context context) {
        this.mStarItemBeen = mlist;
        this.mContext = context;
        mImageLoader = ScopeImageUtils.getImageLoader(mContext);

    }

    /**
     * Swaps in the new list reference and notifies the grid so that the padded count is
     * recomputed.
     */
    public void updataData(List<StarItemBean> mlist) {
        this.mStarItemBeen = mlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Pad the count up to a multiple of three so the last row is filled
        int devideResult = mStarItemBeen.size() % 3;
        if (devideResult == 0) {
            return mStarItemBeen.size();
        }
        // Example: 7 items give 7 % 3 = 1, so the count is (3 - 1) + 7 = 9 cells, of which the
        // last two are placeholders.
        return (3 - devideResult) + mStarItemBeen.size();

    }

    @Override
    public Object getItem(int position) {
        return mStarItemBeen.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StarListHolder starListHolder = null;
        // A new cell is inflated and its holder cached in the tag only when nothing is being
        // recycled.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.item_star_list, null);
            starListHolder = new StarListHolder(convertView);
            convertView.setTag(starListHolder);
        } else {
            starListHolder = (StarListHolder) convertView.getTag();
        }
        // Positions at or beyond the real size are padding cells. Both branches set the name and
        // the avatar, so a recycled cell never shows a stale star.
        if (position < mStarItemBeen.size()) {
            starListHolder.starName.setText(mStarItemBeen.get(position).name);
            mImageLoader.displayImage(mStarItemBeen.get(position).headImg, starListHolder.starAvatar);
        } else {
            starListHolder.starName.setText("");
            starListHolder.starAvatar.setImageDrawable(
                    mContext.getResources().getDrawable(R.drawable.shape_star_list_null));
        }

        return convertView;
    }

    public class StarListHolder {
        private RoundImageView starAvatar;
        private TextView starName;

        public StarListHolder(View view) {
            starAvatar = (RoundImageView) view.findViewById(R.id.riv_star_list_avatar);
            starName = (TextView) view.findViewById(R.id.tv_star_list_name);
        }
    }


}
